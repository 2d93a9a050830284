/*
 * Parses a user profile from JSON into an id, nick, image, following flag, score and badge.
 * fillFromJson can also update an existing User. Every key is optional and only overwrites the
 * matching field when present and non-null, so absent keys keep the defaults: id -1, nick and
 * image null, not following, score 0 and badge 0.
 */
package net.norderio.androidapps.definition;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    /**
     * -1 marks a user whose JSON carried no id.
     */
    private int id = -1;
    private String nick;
    private ImageInfo image;
    private boolean following = false;
    private int score;
    private int badge = 0;

    public static User fromJson(JSONObject userJson) throws JSONException {

        User user = new User();

        fillFromJson(userJson, user);

        return user;
    }

    public int getId() {

        return id;
    }

    public ImageInfo getImage() {

        return image;
    }

    public String getNick() {

        return nick;
    }

    public boolean isFollowing() {

        return following;
    }

    public int getScore() {

        return this.score;
    }

    /**
     * A present image with an empty base URL still counts as no image.
     */
    public boolean hasImage() {

        return this.image != null && !this.image.getBaseUrl().isEmpty();
    }

    public boolean isBadged() {

        // Only the exact value 1 counts as badged; any other badge number returns false.
        return badge == 1;
    }

    /**
     * Updates the given user in place and returns it, so repeated calls with partial JSON merge
     * fields rather than resetting them.
     */
    public static User fillFromJson(JSONObject userJson, User user) throws JSONException {

        if (userJson.has("id") && !userJson.isNull("id"))
            user.setId(Integer.parseInt(userJson.getString("id")));

        if (userJson.has("nick") && !userJson.isNull("nick"))
            user.setNick(userJson.getString("nick"));

        if (userJson.has("image") && !userJson.isNull("image"))
            user.setImage(ImageInfo.fromJson(userJson.getJSONObject("image")));

        // Only the value 1 counts as following.
        if (userJson.has("is_following") && !userJson.isNull("is_following"))
            user.setFollowing(userJson.getInt("is_following") == 1);

        if (userJson.has("score") && !userJson.isNull("score"))
            user.setScore(userJson.getInt("score"));

        if (userJson.has("badge") && !userJson.isNull("badge"))
            user.setBadge(userJson.getInt("badge"));

        return user;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setScore(int score) {

        this.score = score;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setImage(ImageInfo image) {
        this.image = image;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }
}
