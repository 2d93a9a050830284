/*
 * Reports a post with a reason code by POST, then calls showLikeRewards with the base parser's
 * badges and points. The callback runs after every request, failed or not, since no success check
 * is made and the interface has no error method.
 */
package net.norderio.androidapps.data.net.content;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Points;

public class ReportPost
        extends ApiParser {

    private final ReportPostCallback callback;

    public interface ReportPostCallback {
        void showLikeRewards(ArrayList<Badge> newBadges, Points newPoints);
    }

    public ReportPost(ReportPostCallback callback,
                      int postId, int reason) {
        super("content/report", requestType.POST, true);
        this.callback = callback;

        addParam("post_id", postId);
        addParam("reason", reason);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        callback.showLikeRewards(getBadges(), getPoints());
    }
}
