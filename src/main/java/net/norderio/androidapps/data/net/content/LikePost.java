/*
 * Sends a like action for one post with a GET request and reports the resulting like state with
 * any badges and points. The liking field decides the state: 1 becomes liked, and any other
 * number, such as 0, becomes not liked.
 */
package net.norderio.androidapps.data.net.content;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Points;

import org.json.JSONException;

public class LikePost
        extends ApiParser {

    private final LikePostCallback callback;

    private final int postId;
    private boolean liked;

    public interface LikePostCallback {
        void onLiked(int postId, boolean liked, ArrayList<Badge> newBadges, Points newPoints);
        void onLikeError(int postId, String error);
    }

    public LikePost(LikePostCallback callback,
                    int postId) {
        super("content/like", requestType.GET, true);
        this.callback = callback;
        this.postId = postId;

        addParam("post_id", postId);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        super.doInBackground(voids);
        if (success) {
            try {
                liked = (response.getInt("liking") == 1);
            } catch (JSONException e) {
                // A missing or non-numeric liking field turns the call into onLikeError with
                // errorMessage; the exception is not logged here.
                success = false;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            callback.onLiked(postId, liked, getBadges(), getPoints());
        } else {
            callback.onLikeError(postId, errorMessage);
        }
    }
}
