/*
 * Represents one ranking row, either a user or another titled item, with an optional image and a
 * required score.
 */
package net.norderio.androidapps.definition;

import org.json.JSONException;
import org.json.JSONObject;

public class RankingEntry {

    private int id;
    private String name;
    private ImageInfo image;
    private int score;

    public static RankingEntry fromJson(JSONObject js) throws JSONException {
        RankingEntry ranking = new RankingEntry();
        // A nick takes priority over title and is shown with a leading @, so nick "foo" becomes
        // "@foo"; with neither key the name stays null.
        if (js.has("nick") && !js.isNull("nick")) {
            ranking.setName("@" + js.getString("nick"));
        } else if (js.has("title")) {
            ranking.setName(js.getString("title"));
        }
        if (js.has("image") && !js.isNull("image")) {
            ranking.setImage(ImageInfo.fromJson(js.getJSONObject("image")));
        }
        ranking.setScore(js.getInt("score"));

        // Only the presence of the key is checked; an entry without id gets -1.
        if (js.has("id")) {
            ranking.setId(js.getInt("id"));
        } else {
            ranking.setId(-1);
        }
        return ranking;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getName() {
        return name;
    }

    public int getScore() {
        return score;
    }

    public ImageInfo getImage() {
        return image;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImage(ImageInfo image) {
        this.image = image;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
