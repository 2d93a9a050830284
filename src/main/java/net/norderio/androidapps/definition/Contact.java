/*
 * Parses a user entry used in contact and conversation lists into a Contact. Every key is
 * optional, so missing values keep their field defaults: id 0, nick, image and msg null, both
 * block flags false, and -1 days since last connection. The blocked, can-unblock and chat-block
 * flags are stored separately, and hasImage tells callers whether an image URL is actually
 * available.
 */
package net.norderio.androidapps.definition;

import org.json.JSONException;
import org.json.JSONObject;

public class Contact {

    private int id;
    private String nick;
    private ImageInfo image;

    private String msg;
    private boolean blocked = false;
    private boolean canUnblock = false;
    /**
     * -1 stands for "not provided"; any value from JSON, including 0, replaces it.
     */
    private int daysSinceLastConnection = -1;

    private boolean blockedChat = false;

    public static Contact fromJson(JSONObject userJson) throws JSONException {

        Contact user = new Contact();

        if (userJson.has("id") && !userJson.isNull("id"))
            user.setId(userJson.getInt("id"));

        if (userJson.has("nick") && !userJson.isNull("nick"))
            user.setNick(userJson.getString("nick"));

        if (userJson.has("image") && !userJson.isNull("image"))
            user.setImage(ImageInfo.fromJson(userJson.getJSONObject("image")));

        if (userJson.has("blocked") && !userJson.isNull("blocked"))
            user.setBlocked(userJson.getInt("blocked") == 1);

        if (userJson.has("can_unblock") && !userJson.isNull("can_unblock"))
            user.setCanUnblock(userJson.getInt("can_unblock") == 1);

        if (userJson.has("msg") && !userJson.isNull("msg"))
            user.setMsg(userJson.getString("msg"));

        if (userJson.has("days_since_last_connection") && !userJson.isNull("days_since_last_connection")) {
            int daysSinceLastConnection = userJson.getInt("days_since_last_connection");
            user.setDaysSinceLastConnection(daysSinceLastConnection);
        }

        if (userJson.has("blocked_chat") && !userJson.isNull("blocked_chat")) {
            boolean blockedChat = userJson.getInt("blocked_chat") != 0;
            user.setBlockedChat(blockedChat);
        }

        return user;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCanUnblock(boolean canUnblock) {
        this.canUnblock = canUnblock;
    }

    public int getDaysSinceLastConnection() {

        return this.daysSinceLastConnection;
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

    /**
     * An image object with an empty base URL counts as no image; Conversation.getUserImage uses
     * this to skip such contacts.
     */
    public boolean hasImage() {

        return this.image != null && !this.image.getBaseUrl().isEmpty();
    }

    public boolean isBlocked() {

        return this.blocked;
    }

    public void setNick(String nick) {

        this.nick = nick;
    }

    public String getMsg() {

        return this.msg;
    }

    public boolean isBlockedChat() {

        return this.blockedChat;
    }

    public void setBlockedChat(boolean blocked) {

        this.blockedChat = blocked;
    }

    public void setImage(ImageInfo image) {

        this.image = image;
    }

    public void setBlocked(boolean blocked) {

        this.blocked = blocked;
    }

    public boolean isCanUnblock() {

        return this.canUnblock;
    }

    public void setMsg(String msg) {

        this.msg = msg;
    }

    public void setDaysSinceLastConnection(int daysSinceLastConnection) {

        this.daysSinceLastConnection = daysSinceLastConnection;
    }

}
