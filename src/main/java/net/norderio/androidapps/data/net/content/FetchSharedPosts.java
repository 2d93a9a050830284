/*
 * Reports that a post was shared, by id in a GET request, and passes the base parser's badges and
 * points to the callback. Only a successful request triggers the callback; on failure nothing is
 * reported, as the interface has no error method.
 */
package net.norderio.androidapps.data.net.content;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Points;

public class FetchSharedPosts
        extends ApiParser {

    private final SharedPostsCallback callback;

    public interface SharedPostsCallback {
        void onShared(ArrayList<Badge> newBadges, Points newPoints);
    }

    public FetchSharedPosts(SharedPostsCallback callback,
                            int postId) {
        super("content/shared", requestType.GET, true);
        this.callback = callback;
        addParam("post_id", postId);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            callback.onShared(getBadges(), getPoints());
        }
    }
}
