/*
 * Records a single points event parsed from JSON: its date, points amount, optional running total,
 * name, and an image given as a plain URL string.
 */
package net.norderio.androidapps.definition;

import java.util.Date;

import net.norderio.androidapps.util.ProgressHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PointsEntry {

    private Date date;
    private int points;
    private int currentPoints;
    private String name;
    private ImageInfo image;

    public static PointsEntry fromJson(JSONObject js) throws JSONException {
        PointsEntry entry = new PointsEntry();
        entry.setDate(ProgressHelper.parseDate(js.getString("date")));
        entry.setPoints(js.getInt("points"));

        if (js.has("current_points") && !js.isNull("current_points")) {
            entry.setCurrentPoints(js.getInt("current_points"));
        } else {
            // Integer.MIN_VALUE marks a missing or null current_points, so callers should compare
            // against it before showing a total.
            entry.setCurrentPoints(Integer.MIN_VALUE);
        }

        entry.setName(js.getString("name"));
        // Here image is a URL string, not an object, so it goes through the splitting ImageInfo
        // constructor instead of ImageInfo.fromJson; a missing key throws JSONException.
        entry.setImage(new ImageInfo(js.getString("image")));
        return entry;
    }

    public Date getDate() {
        return date;
    }

    public ImageInfo getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setCurrentPoints(int currentPoints) {
        this.currentPoints = currentPoints;
    }

    public int getCurrentPoints() {
        return currentPoints;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImage(ImageInfo image) {
        this.image = image;
    }
}
