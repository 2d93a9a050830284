/*
 * Describes an image as a base URL, a separate query part and a size. It is built either from a
 * JSON object, where the query comes from the cache key, or from a full URL string that is split
 * at the question mark. getFullUrl joins the two parts back together.
 */
package net.norderio.androidapps.definition;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageInfo {

    private String baseUrl = "";
    private String query;
    private int width;
    private int height;

    /**
     * Only url is required. A missing cache gives an empty query, and a missing width or height
     * becomes 1 rather than 0.
     */
    public static ImageInfo fromJson(JSONObject js) throws JSONException {
        ImageInfo image = new ImageInfo();
        image.setBaseUrl(js.getString("url"));

        if (js.has("cache") && !js.isNull("cache")) {
            image.setQuery(js.getString("cache"));
        } else {
            image.setQuery("");
        }

        if (js.has("width") && !js.isNull("width")) {
            image.setWidth(js.getInt("width"));
        } else {
            image.setWidth(1);
        }

        if (js.has("height") && !js.isNull("height")) {
            image.setHeight(js.getInt("height"));
        } else {
            image.setHeight(1);
        }

        return image;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public int getWidth() {
        return width;
    }

    private void setQuery(String query) {
        this.query = query;
    }

    public ImageInfo() {
    }

    /**
     * Splits on every question mark: "a?b" gives base "a" and query "b". A URL with no mark, or
     * with two, keeps the text before the first mark as base and leaves the query empty.
     */
    public ImageInfo(String url) {
        String[] tmp = url.split("\\?");
        this.baseUrl = tmp[0];
        if (tmp.length == 2) {
            query = tmp[1];
        } else {
            query = "";
        }
    }

    public String getFullUrl() {
        // The separator is added only when both parts are non-empty; with an empty query the base
        // URL is returned alone.
        if (!baseUrl.isEmpty() && !query.isEmpty()) {
            return new StringBuilder()
                    .append(baseUrl)
                    .append("?")
                    .append(query)
                    .toString();
        } else {
            return baseUrl;
        }
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getQuery() {
        return query;
    }
}
