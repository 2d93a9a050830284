/*
 * Holds one badge read from a JSON object. fromJson reads the id, name, description and nested
 * image, while the selected flag is kept only on the client and changed through its setter.
 */
package net.norderio.androidapps.definition;

import org.json.JSONException;
import org.json.JSONObject;

public class Badge {

    private int id;
    private String name;
    private String description;
    private ImageInfo image;
    /**
     * Never read from JSON, so every parsed badge starts unselected until setSelected is called.
     */
    private boolean selected = false;

    /**
     * All four keys are required; a missing one throws JSONException before any badge is returned.
     */
    public static Badge fromJson(JSONObject js) throws JSONException {
        Badge badge = new Badge();
        badge.setId(js.getInt("id"));
        badge.setName(js.getString("name"));
        badge.setDescription(js.getString("description"));
        badge.setImage(ImageInfo.fromJson(js.getJSONObject("image")));
        return badge;
    }

    public int getId() {
        return id;
    }

    public ImageInfo getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(int id) {
        this.id = id;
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

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
