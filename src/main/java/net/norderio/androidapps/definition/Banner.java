/*
 * Represents a dismissible banner built from JSON. fromJson reads its description, image, deeplink
 * and date, plus an optional custom text, and the date string is converted by
 * ProgressHelper.parseDate. The dismissed flag is client state that only setDismissed changes.
 */
package net.norderio.androidapps.definition;

import java.util.Date;

import net.norderio.androidapps.util.ProgressHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Banner {

    private String description;
    private ImageInfo image;
    private String deeplink;
    private Date date;
    private String customText;
    /**
     * Not part of the JSON, so it starts false on every parsed banner.
     */
    private boolean dismissed;

    /**
     * Protected, so code outside this package and its subclasses obtains banners through fromJson.
     */
    protected Banner() {
    }

    public static Banner fromJson(JSONObject js) throws JSONException {
        Banner banner = new Banner();
        banner.setDescription(js.getString("description"));
        banner.setImage(ImageInfo.fromJson(js.getJSONObject("image")));
        banner.setDeeplink(js.getString("deeplink"));
        banner.setDate(ProgressHelper.parseDate(js.getString("date")));

        // custom_text is optional: when it is absent or JSON null, customText stays null, so
        // callers must check it before use.
        if (js.has("custom_text") && !js.isNull("custom_text")) {
            banner.setCustomText(js.getString("custom_text"));
        }

        return banner;
    }

    public void setDeeplink(String deeplink) {
        this.deeplink = deeplink;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public ImageInfo getImage() {
        return image;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public Date getDate() {
        return date;
    }

    public String getDeeplink() {
        return deeplink;
    }

    public void setImage(ImageInfo image) {
        this.image = image;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getCustomText() {
        return customText;
    }

    public void setCustomText(String customText) {
        this.customText = customText;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }
}
