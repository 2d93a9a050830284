/*
 * Loads the users who liked a comment. After the base request runs, doInBackground turns each
 * entry of the response's likers array into a User and collects it in likers, which onPostExecute
 * hands to the callback; a parse failure clears success so the error path fires instead.
 */
package net.norderio.androidapps.data.net.content;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.User;
import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONArray;

public class FetchCommentLikers
        extends ApiParser {

    private final FetchCommentLikersCallback callback;
    private final ArrayList<User> likers = new ArrayList<>();

    public interface FetchCommentLikersCallback {
        void showMentions(ArrayList<User> likers);
        void showLoadError(String error);
    }

    public FetchCommentLikers(FetchCommentLikersCallback callback,
                              int commentId) {
        super("content/getcommentlikers", requestType.GET, true);
        this.callback = callback;
        addParam("comment_id", commentId);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        super.doInBackground(voids);
        if (success) {
            try {
                JSONArray array = response.getJSONArray("likers");
                for (int q = 0; q < array.length(); q++) {
                    likers.add(User.fromJson(array.getJSONObject(q)));
                }
            } catch (Exception e) {
                // Clearing success sends onPostExecute to showLoadError, so likers parsed before
                // the failure are not delivered.
                success = false;
                CrashLogger.logException(e);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            callback.showMentions(likers);
        } else {
            callback.showLoadError(errorMessage);
        }
    }
}
