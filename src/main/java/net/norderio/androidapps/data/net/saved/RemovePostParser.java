/*
 * Removes a post from a saved folder by POSTing both ids to saved/remove; on success the listener
 * gets the post id back, on failure the error message.
 */
package net.norderio.androidapps.data.net.saved;

import net.norderio.androidapps.data.net.ApiParser;

public class RemovePostParser extends ApiParser {

    private final RemovePostListener listener;
    /**
     * Only postId is kept for the callback; folderId is sent in the request but not passed back to
     * the listener.
     */
    private final int postId;

    public RemovePostParser(RemovePostListener listener, int postId, int folderId) {
        super("saved/remove", requestType.POST, true);
        this.listener = listener;
        this.postId = postId;

        addParam("post_id", postId);
        addParam("folder_id", folderId);
    }

    @Override
    protected void onPostExecute(Void result) {
        if (success) {
            listener.onPostRemoved(postId);
        } else {
            listener.onPostRemoveFailed(errorMessage);
        }
    }

    public interface RemovePostListener {
        void onPostRemoved(int postId);

        void onPostRemoveFailed(String message);
    }
}
