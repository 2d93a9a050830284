/*
 * Fetches saved content with a GET to saved/get, optionally for one folder. It parses three
 * independent optional parts of the response, the current folder, the folder list and the posts,
 * each through its own fromJson. The listener receives all three, any of which may be null or
 * empty, or the error message when the request or the parsing fails.
 */
package net.norderio.androidapps.data.net.saved;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.IdName;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONArray;
import org.json.JSONException;

public class SavedGetParser extends ApiParser {

    private final SavedGetListener listener;
    private final ArrayList<IdName> folders = new ArrayList<>();
    private final ArrayList<Post2> posts = new ArrayList<>();
    /**
     * Stays null when the response has no current_folder or it is JSON null.
     */
    private IdName currentFolder;

    public SavedGetParser(SavedGetListener listener, int folderId) {
        super("saved/get", requestType.GET, true);
        this.listener = listener;

        // Negative ids leave folder_id out, so passing -1 sends the request with no folder_id at
        // all.
        if (folderId >= 0) {
            addParam("folder_id", folderId);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);

        if (success) {
            try {

                if (response.has("current_folder") && !response.isNull("current_folder")) {
                    currentFolder = IdName.fromJson(response.getJSONObject("current_folder"));
                }

                // Each block is skipped when its key is absent or null, leaving that list empty
                // rather than failing the call.
                if (response.has("folders") && !response.isNull("folders")) {
                    JSONArray jsonFolders = response.getJSONArray("folders");
                    for (int i = 0; i < jsonFolders.length(); i++) {
                        folders.add(IdName.fromJson(jsonFolders.getJSONObject(i)));
                    }
                }

                if (response.has("posts") && !response.isNull("posts")) {
                    JSONArray jsonPosts = response.getJSONArray("posts");
                    for (int i = 0; i < jsonPosts.length(); i++) {
                        posts.add(Post2.fromJson(jsonPosts.getJSONObject(i)));
                    }
                }

            } catch (JSONException e) {
                // The lists may already hold some parsed entries at this point, but only
                // onSavedLoadFailed is called, so those entries are never delivered.
                success = false;
                CrashLogger.logException(e);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // On success, currentFolder can still be null and either list can be empty, so the
        // listener must handle each case.
        if (success) {
            listener.onSavedLoaded(currentFolder, folders, posts);
        } else {
            listener.onSavedLoadFailed(errorMessage);
        }
    }

    public interface SavedGetListener {
        void onSavedLoaded(IdName currentFolder, ArrayList<IdName> folders, ArrayList<Post2> posts);

        void onSavedLoadFailed(String message);
    }
}
