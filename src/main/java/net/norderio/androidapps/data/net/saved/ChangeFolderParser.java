/*
 * Renames a saved folder by POSTing its id and new name to saved/changefolder; on success the
 * listener gets the requested name back, otherwise the error message.
 */
package net.norderio.androidapps.data.net.saved;

import net.norderio.androidapps.data.net.ApiParser;

public class ChangeFolderParser extends ApiParser {

    private final ChangeFolderListener listener;
    private final String folderName;

    public ChangeFolderParser(ChangeFolderListener listener, int folderId, String folderName) {
        super("saved/changefolder", requestType.POST, true);
        this.listener = listener;

        addParam("folder_id", folderId);
        addParam("name", folderName);

        // Kept so onFolderChanged can echo the name that was sent; since the response is not read,
        // this is the client's own value.
        this.folderName = folderName;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (success) {
            listener.onFolderChanged(folderName);
        } else {
            listener.onFolderChangeFailed(errorMessage);
        }
    }

    public interface ChangeFolderListener {
        void onFolderChanged(String folderName);

        void onFolderChangeFailed(String message);
    }
}
