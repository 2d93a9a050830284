/*
 * Builds conversation summaries from JSON, either with the id taken from the object or supplied by
 * the caller. It also keeps the list of other participants used for name, image and per-sender
 * avatar lookups. formatTime renders the last activity with the same rules as
 * ChatMessage.formatTime. The unread count is read from "cns" and reset locally through
 * clearUnreadCount.
 */
package net.norderio.androidapps.definition;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Summary of one conversation. participants holds the other users as Contact entries; with exactly
 * one entry, that contact's nick and image replace name and image.
 */
public class Conversation {

    private final String id;
    private String name;
    private ImageInfo image;

    private String lastMessage;
    private long timestamp;
    private int unreadCount = 0;

    private final ArrayList<Contact> participants;

    /**
     * Leaves name, image, last message and timestamp unset; such a conversation only gets a name
     * or image once exactly one participant is added.
     */
    public Conversation(String id) {

        this.id = id;
        this.participants = new ArrayList<>();
    }

    public Conversation(String id, String name, String lastMessage, String image, long timestamp,
                        int unreadCount) {

        this.id = id;
        this.name = name;
        this.participants = new ArrayList<>();
        this.lastMessage = lastMessage;
        this.timestamp = timestamp;
        this.unreadCount = unreadCount;

        // An empty image string is treated like a missing one, leaving image null.
        if (image != null && !image.isEmpty())
            this.image = new ImageInfo(image);
    }

    /**
     * For JSON that does not carry its own id; otherwise identical to fromJson. "name",
     * "last_message", "timestamp" and "cns" are required, and "image" is optional.
     */
    public static Conversation fromJsonWithId(String id, JSONObject conversationJson) throws JSONException {

        return new Conversation(id, conversationJson.getString("name"),
                conversationJson.getString("last_message"),
                conversationJson.has("image") && !conversationJson.isNull("image") ?
                        conversationJson.getString("image") : null,
                conversationJson.getLong("timestamp"),
                conversationJson.getInt("cns"));
    }

    public static Conversation fromJson(JSONObject conversationJson) throws JSONException {

        return new Conversation(conversationJson.getString("id"),
                conversationJson.getString("name"),
                conversationJson.getString("last_message"),
                conversationJson.has("image") && !conversationJson.isNull("image") ?
                        conversationJson.getString("image") : null,
                conversationJson.getLong("timestamp"),
                conversationJson.getInt("cns"));
    }

    public String getId() {

        return id;
    }

    public ImageInfo getImage() {

        // With a single participant, the conversation shows that participant's image
        return this.participants.size() == 1 ?
                this.participants.get(0).getImage() : this.image;
    }

    public String getLastMessage() {

        return this.lastMessage;
    }

    /**
     * Today gives zero-padded "HH:mm", the previous day of the same year gives the day_ago string,
     * and older timestamps give day/month/year.
     */
    public String formatTime() {

        DateTime messageDate = new DateTime(timestamp);
        StringBuilder result = new StringBuilder();

        if (messageDate.dayOfYear().get() == DateTime.now().dayOfYear().get() &&
                messageDate.year().get() == DateTime.now().year().get()) {

            int hours = messageDate.hourOfDay().get();
            int minutes = messageDate.minuteOfHour().get();

            if (hours < 10)
                result.append("0");

            result.append(hours);
            result.append(":");

            if (minutes < 10)
                result.append("0");

            result.append(minutes);

            return result.toString();
        }

        if (DateTime.now().dayOfYear().get() - 1 == messageDate.dayOfYear().get() &&
                DateTime.now().year().get() == messageDate.year().get()) {

            return AppApplication.getInstance().getString(R.string.day_ago);
        }

        return messageDate.dayOfMonth().getAsString() + "/" +
                messageDate.monthOfYear().getAsString() + "/" +
                messageDate.year().getAsShortText();
    }

    public String getName() {

        // One participant overrides the stored name with that contact's nick; zero or two or more
        // participants use the stored name.
        return this.participants.size() == 1 ? this.participants.get(0).getNick() : this.name;
    }

    public long getTimestamp() {

        return this.timestamp;
    }

    /**
     * Returns the internal list itself; no method here adds entries, so callers fill participants
     * by modifying this list.
     */
    public ArrayList<Contact> getParticipants() {

        return this.participants;
    }

    /**
     * Scans participants in order and returns the first contact with a matching id whose image is
     * usable. A match without an image does not stop the scan, and no usable match returns null.
     */
    public ImageInfo getUserImage(int userId) {

        for (Contact contact : participants) {
            if (contact.getId() == userId) {
                if (contact.hasImage())
                    return contact.getImage();
            }
        }
        return null;
    }

    public int getUnreadCount() {

        return this.unreadCount;
    }

    /**
     * Only resets the local counter; nothing here informs any other part of the program.
     */
    public void clearUnreadCount() {

        this.unreadCount = 0;
    }
}
