/*
 * POSTs a post id and a folder id to saved/add and reports either plain success or the error
 * message to the listener; the response body is not read.
 */
package net.norderio.androidapps.data.net.saved;

import net.norderio.androidapps.data.net.ApiParser;

public class AddPostToFolderParser extends ApiParser {

    private final AddPostToFolderListener listener;

    public AddPostToFolderParser(AddPostToFolderListener listener, int postId, int folderId) {
        super("saved/add", requestType.POST, true);
        this.listener = listener;

        addParam("post_id", postId);
        addParam("folder_id", folderId);
    }

    @Override
    protected void onPostExecute(Void result) {
        // Only the base success flag decides which callback runs, since there is no doInBackground
        // override that parses anything.
        if (success) {
            listener.onPostAdded();
        } else {
            listener.onPostAddFailed(errorMessage);
        }
    }

    public interface AddPostToFolderListener {
        void onPostAdded();

        void onPostAddFailed(String message);
    }
}
