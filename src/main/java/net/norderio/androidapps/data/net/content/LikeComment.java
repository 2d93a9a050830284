/*
 * Sends a like action for one comment as a POST request and reports the resulting state.
 * doInBackground reads the liking field, where 1 means liked and any other number means not liked,
 * and onPostExecute passes commentId, that state and the base parser's badges and points to
 * onLikeResult, or the error message to onLikeError.
 */
package net.norderio.androidapps.data.net.content;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONException;

public class LikeComment
        extends ApiParser {

    private final LikeCommentCallback callback;

    private final int commentId;
    /**
     * liked stays false until doInBackground reads it; if liking is missing or not a number,
     * success is cleared and liked is never delivered.
     */
    private boolean liked;

    public interface LikeCommentCallback {
        void onLikeError(int commentId, String error);
        void onLikeResult(int commentId, boolean liked, ArrayList<Badge> newBadges, Points newPoints);
    }

    public LikeComment(LikeCommentCallback callback,
                       int commentId) {
        super("content/likecomment", requestType.POST, true);
        this.callback = callback;
        this.commentId = commentId;

        addParam("comment_id", commentId);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        super.doInBackground(voids);
        if (success) {
            try {
                liked = (response.getInt("liking") == 1);
            } catch (JSONException e) {
                success = false;
                CrashLogger.logException(e);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            callback.onLikeResult(commentId, liked, getBadges(), getPoints());
        } else {
            callback.onLikeError(commentId, errorMessage);
        }
    }
}
