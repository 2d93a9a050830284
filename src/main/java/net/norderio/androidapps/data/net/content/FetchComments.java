/*
 * Loads one page of comments for a post. doInBackground parses the comments array into Comment
 * objects and flattens replies into the same list, and onPostExecute passes that list or the error
 * message to the callback.
 */
package net.norderio.androidapps.data.net.content;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Comment;
import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONArray;

public class FetchComments
        extends ApiParser {

    private final FetchCommentsCallback callback;
    private final ArrayList<Comment> comments = new ArrayList<>();

    public interface FetchCommentsCallback {
        void onCommentsLoaded(ArrayList<Comment> comments);
        void onCommentsLoadFailed(String error);
    }

    public FetchComments(FetchCommentsCallback callback,
                         int postId, int page) {
        super("content/getcomments", requestType.GET, true);
        this.callback = callback;
        addParam("post_id", postId);
        addParam("page", page);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        super.doInBackground(voids);
        if (success) {
            try {
                JSONArray array = response.getJSONArray("comments");
                for (int q = 0; q < array.length(); q++) {
                    Comment c = Comment.fromJson(array.getJSONObject(q));
                    comments.add(c);
                    // Each top-level comment is followed directly by its answers, so the list is
                    // flat: a comment with two answers yields three entries, in the order comment,
                    // answer 1, answer 2.
                    comments.addAll(c.getAnswers());
                }
            } catch (Exception e) {
                // A parse error turns the whole page into a failure, even if some comments were
                // already added.
                success = false;
                CrashLogger.logException(e);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            callback.onCommentsLoaded(comments);
        } else {
            callback.onCommentsLoadFailed(errorMessage);
        }
    }
}
