package net.norderio.androidapps.data.net.content;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Points;

public class ReportComment
        extends ApiParser {

    private final ReportCommentCallback callback;

    public interface ReportCommentCallback {
        void showPointsEarned(ArrayList<Badge> newBadges, Points newPoints);
    }

    public ReportComment(ReportCommentCallback callback,
                         int commentId, int reason) {
        super("content/report", requestType.POST, true);
        this.callback = callback;

        addParam("comment_id", commentId);
        addParam("reason", reason);
    }

    /**
     * showPointsEarned fires whatever the outcome, since there is no error callback. Badges and points
     * are passed as the base parser left them.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        callback.showPointsEarned(getBadges(), getPoints());
    }
}
