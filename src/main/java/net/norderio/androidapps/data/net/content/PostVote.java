/*
 * Posts one vote value for one post to content/vote. It reports the new vote counts, a failure
 * message, or that the post was not found. doInBackground parses "votes" into an IntegerList, and
 * onPostExecute chooses among the three listener methods using success and responseCode.
 */
package net.norderio.androidapps.data.net.content;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.IntegerList;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONException;

public class PostVote extends ApiParser {

    private final PostVoteListener listener;
    /**
     * Kept so that every callback can name the post and vote it concerns, including the failure
     * callbacks.
     */
    private final int postId, vote;
    private IntegerList votes;

    public interface PostVoteListener {
        public void onVoted(int postId, int vote, IntegerList newVotes,
                            ArrayList<Badge> newBadges, Points totalPoints);
        public void onVoteFailed(int postId, String mesg);
        public void onNotFound(int postId);
    }

    public PostVote(PostVoteListener listener, int postId, int vote) {

        super("content/vote", requestType.POST, true);
        this.postId = postId;
        this.vote = vote;
        this.listener = listener;

        addParam("post_id", postId);
        addParam("vote", vote);
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);
        if (success) {
            try {
                // A successful response without "votes" is treated as a missing post. responseCode
                // is set to 404 so that onPostExecute calls onNotFound instead of onVoted.
                if (response.has("votes") && !response.isNull("votes")) {
                    votes = IntegerList.fromJson(response.getJSONObject("votes"));
                } else {
                    success = false;
                    responseCode = 404;
                }
            } catch (JSONException e) {
                // A parse error becomes a failure without touching responseCode, so it reaches
                // onVoteFailed unless the code was already 404.
                success = false;
                CrashLogger.logException(e);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        if (success) {
            listener.onVoted(postId, vote, votes, getBadges(), getPoints());
        } else {
            // A 404 here comes either from the reply itself or from the missing "votes" case
            // above. Both are reported as a missing post, and any other failure passes
            // errorMessage on.
            if (responseCode == 404) {
                listener.onNotFound(postId);
            } else {
                listener.onVoteFailed(postId, errorMessage);
            }
        }
    }
}
