package net.norderio.androidapps.data.net;

/**
 *  API parser that sends a feedback message to the API.
 */
public class FeedbackParser extends ApiParser {

    /**
     * Sends the message under the "feedback" key to user/feedback.
     */
    public FeedbackParser(final String message) {
        super("user/feedback", requestType.POST, true);
        this.addParam("feedback", message);
    }
}
