/*
 * Builds a category from a JSON object and keeps its id, name and optional image for later reads.
 * The id comes from "id" when that key is present and non-null, and from "value" otherwise. The
 * name is required, and an image is parsed only when one is supplied.
 */
package net.norderio.androidapps.definition;

import org.json.JSONException;
import org.json.JSONObject;

public class Category extends BaseModel {

    private int id;
    private String name;
    private ImageInfo image;

    public static Category fromJson(JSONObject categoryJson) throws JSONException {

        Category category = new Category();
        // An absent or null "id" falls back to "value"; if neither key exists, getInt throws
        // JSONException to the caller.
        if (categoryJson.has("id") && !categoryJson.isNull("id"))
            category.setId(categoryJson.getInt("id"));
        else category.setId(categoryJson.getInt("value"));
        category.setName(categoryJson.getString("name"));
        if (categoryJson.has("image") && !categoryJson.isNull("image"))
            category.setImage(ImageInfo.fromJson(categoryJson.getJSONObject("image")));

        return category;
    }

    public ImageInfo getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public int getId() {

        return id;
    }

    public void setId(int id) {

        this.id = id;
    }

    public void setName(String name) {

        this.name = name;
    }

    public void setImage(ImageInfo image) {

        this.image = image;
    }
}
