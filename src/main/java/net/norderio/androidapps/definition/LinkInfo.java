/*
 * Parses a link's URL and optional view count from JSON, using -1 for views when the count is
 * missing or null. The private constructor and setters mean instances come only from fromJson.
 */
package net.norderio.androidapps.definition;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkInfo {

    private String url = "";
    private int views;

    private LinkInfo() {}

    public static LinkInfo fromJson(JSONObject jsonObject) throws JSONException {

        LinkInfo linkInfo = new LinkInfo();
        // "url" is required; a missing key throws before any views are read.
        linkInfo.setUrl(jsonObject.getString("url"));

        if (jsonObject.has("views") && !jsonObject.isNull("views"))
            linkInfo.setViews(jsonObject.getInt("views"));
        else linkInfo.setViews(-1);

        return linkInfo;
    }

    public int getViews() {

        return this.views;
    }
    public String getUrl() {

        return this.url;
    }

    private void setUrl(String url) {

        this.url = url;
    }

    private void setViews(int views) {

        this.views = views;
    }
}
