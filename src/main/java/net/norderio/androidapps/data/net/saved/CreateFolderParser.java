/*
 * POSTs a new folder name to saved/createfolder and signals the listener with onFolderCreated, or
 * with onFolderCreateFailed plus the error message.
 */
package net.norderio.androidapps.data.net.saved;

import net.norderio.androidapps.data.net.ApiParser;

public class CreateFolderParser extends ApiParser {

    private final CreateFolderListener listener;

    public CreateFolderParser(CreateFolderListener listener, String name) {
        super("saved/createfolder", requestType.POST, true);
        this.listener = listener;

        addParam("name", name);
    }

    @Override
    protected void onPostExecute(Void result) {
        if (success) {
            // No folder id or response data is passed on, so callers learn only that creation
            // succeeded.
            listener.onFolderCreated();
        } else {
            listener.onFolderCreateFailed(errorMessage);
        }
    }

    public interface CreateFolderListener {
        void onFolderCreated();

        void onFolderCreateFailed(String message);
    }
}
