/*
 * Holds one numbered instruction step with an optional title and image; after parsing, the
 * description is never null.
 */
package net.norderio.androidapps.definition;

import org.json.JSONException;
import org.json.JSONObject;

public class Step {

    private String title;
    private String description;
    private ImageInfo image;
    private int index;

    /**
     * pos comes from the caller and getNumber returns it unchanged, so the numbering is whatever
     * the caller passes.
     */
    public static Step fromJson(JSONObject js, int pos) throws JSONException {
        Step step = new Step();
        step.setIndex(pos);
        // An empty title string is treated like a missing one and leaves title null.
        if (js.has("title") && !js.isNull("title")
                && !js.getString("title").isEmpty()) {
            step.setTitle(js.getString("title"));
        }
        if (js.has("image") && !js.isNull("image")) {
            step.setImage(ImageInfo.fromJson(js.getJSONObject("image")));
        }
        if (js.has("description") && !js.isNull("description")) {
            step.setDescription(js.getString("description"));
        } else {
            step.setDescription("");
        }
        return step;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getNumber() {
        return index;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasImage() {
        // An image parsed with an empty url counts as no image.
        return image != null && !image.getBaseUrl().isEmpty();
    }

    public ImageInfo getImage() {
        return image;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImage(ImageInfo image) {
        this.image = image;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
