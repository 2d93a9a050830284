/*
 * POSTs a folder id to saved/removefolder and reports the outcome to the listener.
 */
package net.norderio.androidapps.data.net.saved;

import net.norderio.androidapps.data.net.ApiParser;

public class RemoveFolderParser extends ApiParser {

    private final RemoveFolderListener listener;
    /**
     * Stored so that onFolderRemoved can tell the caller which folder was removed, since the
     * response body is not read.
     */
    private final int folderId;

    public RemoveFolderParser(RemoveFolderListener listener, int folderId) {
        super("saved/removefolder", requestType.POST, true);
        this.listener = listener;
        this.folderId = folderId;

        addParam("folder_id", folderId);
    }

    @Override
    protected void onPostExecute(Void result) {
        if (success) {
            listener.onFolderRemoved(folderId);
        } else {
            listener.onFolderRemoveFailed(errorMessage);
        }
    }

    public interface RemoveFolderListener {
        void onFolderRemoved(int folderId);

        void onFolderRemoveFailed(String message);
    }
}
