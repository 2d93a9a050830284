/*
 * Deletes one comment by id with a POST request and tells the callback whether it worked. No
 * response body is read, so the outcome rests only on the base parser's success flag.
 */
package net.norderio.androidapps.data.net.content;

import net.norderio.androidapps.data.net.ApiParser;

public class DeleteComment extends ApiParser {

    private final DeleteCommentCallback callback;

    public interface DeleteCommentCallback {
        void onCommentDeleted();
        void onReplyError(String error);
    }

    public DeleteComment(DeleteCommentCallback callback, int commentId) {
        super("content/deletecomment", requestType.POST, true);
        this.callback = callback;
        addParam("comment_id", commentId);
    }

    /**
     * Only one callback fires: onCommentDeleted when the request succeeded, otherwise onReplyError with
     * errorMessage.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            callback.onCommentDeleted();
        } else {
            callback.onReplyError(errorMessage);
        }
    }

}
