/*
 * Turns a JSON chat entry into a message tied to a given conversation. Text in the
 * "[url;width;height]" form becomes an image attachment instead of plain text. fromJson checks
 * that the entry belongs to the conversation and resolves the sender id. It fetches the sender's
 * avatar from the conversation's participants, and returns null on any JSON error. formatTime
 * renders the timestamp relative to the current day, and formatImage produces the text form that
 * parseImage reads back.
 */
package net.norderio.androidapps.definition;

import com.melvero.recetasdecocina.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserSession;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage {

    private String text;
    private final long timestamp;

    private final int userId;
    private final ImageInfo senderImage;
    private ImageInfo attachment;

    /**
     * text and attachment are exclusive: text that parses as an image sets only attachment and
     * leaves text null, and any other text sets only text.
     */
    private ChatMessage(int userId, String text, long timestamp, ImageInfo senderImage) {

        this.userId = userId;
        this.timestamp = timestamp;
        this.senderImage = senderImage;

        ImageInfo attachment = parseImage(text);
        if (attachment != null)
            this.attachment = attachment;
        else this.text = text;
    }

    public static ChatMessage fromJson(JSONObject messageJson, Conversation conversation) {

        try {
            // An "id" key, when present, must equal the conversation id, or the entry is rejected
            // with null; entries without "id" are accepted as they are.
            if (messageJson.has("id")) {
                String conversationId = messageJson.getString("id");
                if (conversationId == null || !conversationId.equals(conversation.getId()))
                    return null;
            }

            // "by" may arrive as a number or a numeric string; any other type leaves the sender at
            // -1.
            int senderId = -1;
            Object by = messageJson.get("by");
            if (by instanceof Integer)
                senderId = (Integer) by;
            else if (by instanceof String)
                senderId = Integer.parseInt((String) by);

            ImageInfo image = null;
            // Messages from the current session user get no sender image; others take the
            // participant's image, which is null when no matching contact has one.
            if (senderId != UserSession.getUserId())
                image = conversation.getUserImage(senderId);

            return new ChatMessage(senderId, messageJson.getString("msg"),
                    messageJson.getLong("timestamp"), image);

        } catch (JSONException ex) {
            // Any missing key, such as "msg" or "timestamp", makes the whole message null rather
            // than a partial object.
            return null;
        }
    }

    public String getText() {

        return this.text;
    }

    public long getTimestamp() {

        return this.timestamp;
    }

    /**
     * Same-day messages show zero-padded hours and minutes, so 9:05 becomes "09:05". The previous
     * day of the same year shows the localized day_ago string, and anything older shows
     * day/month/year.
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

    public int getUserId() {

        return this.userId;
    }

    public ImageInfo getSenderImage() {

        return this.senderImage;
    }

    public boolean isOwn() {

        return UserSession.isCurrentUser(this.userId);
    }

    public ImageInfo getAttachment() {

        return this.attachment;
    }

    // Image messages are encoded as "[url;width;height]"
    public static ImageInfo parseImage(String text) {

        Matcher matcher = Pattern.compile("\\[(https://.+);(\\d+);(\\d+)\\]").matcher(text);
        if (matcher.matches()) {

            ImageInfo image = new ImageInfo(matcher.group(1));

            image.setWidth(Integer.parseInt(matcher.group(2)));
            image.setHeight(Integer.parseInt(matcher.group(3)));

            return image;
        }

        return null;
    }

    /**
     * Writes the full URL with the width and height, in the layout parseImage accepts, so sent
     * images round-trip into attachments.
     */
    public static String formatImage(ImageInfo image) {

        return "[" + image.getFullUrl() + ";" + image.getWidth() + ";" + image.getHeight() + "]";
    }
}
