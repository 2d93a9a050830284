/*
 * Represents one poll answer with a description, a numeric value, an optional image and a local
 * voted flag. fromJson accepts the value as a number or a numeric string. It never sets voted,
 * which only becomes true through markVoted.
 */
package net.norderio.androidapps.definition;

import org.json.JSONException;
import org.json.JSONObject;

public class PollOption extends BaseModel {

    private String description;
    private int value;
    /**
     * There is no way to reset this flag to false once markVoted has run.
     */
    private boolean voted;
    private ImageInfo image;

    public PollOption() {
        this.voted = false;
    }

    public PollOption(String description, int value) {

        this.value = value;
        this.description = description;
        this.voted = false;
    }

    public static PollOption fromJson(JSONObject pollOptionJson) throws JSONException {

        PollOption pollOption = new PollOption();

        // A value of any other type leaves it at 0; a non-numeric string makes parseInt throw.
        Object value = pollOptionJson.get("value");
        if (value instanceof Integer)
            pollOption.setValue((Integer) value);
        else if (value instanceof String)
            pollOption.setValue(Integer.parseInt((String) value));

        // "description" is required; "image" is optional and stays null when absent.
        pollOption.setDescription(pollOptionJson.getString("description"));
        if (pollOptionJson.has("image") && !pollOptionJson.isNull("image"))
            pollOption.setImage(ImageInfo.fromJson(pollOptionJson.getJSONObject("image")));

        return pollOption;
    }

    public String getDescription() {

        return this.description;
    }

    public ImageInfo getImage() {

        return this.image;
    }

    public int getValue() {

        return this.value;
    }

    public boolean isVoted() {

        return this.voted;
    }

    public void markVoted() {

        this.voted = true;
    }

    public void setDescription(String description) {

        this.description = description;
    }

    public void setValue(int value) {

        this.value = value;
    }

    public void setImage(ImageInfo image) {

        this.image = image;
    }
}
