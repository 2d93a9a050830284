/*
 * Loads the posts related to one post, leaving out the ids passed in ignoreIds. doInBackground
 * parses every entry of the relateds array through PostFactory.parsePostDefinition, and
 * onPostExecute delivers the list, or the error message when the request or parsing failed.
 */
package net.norderio.androidapps.data.net.content;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.PostFactory;

import org.json.JSONArray;

public class FetchRelateds
        extends ApiParser {

    private final FetchRelatedsCallback callback;
    private final ArrayList<Post2> relateds = new ArrayList<>();

    public interface FetchRelatedsCallback {
        void onRelatedLoaded(ArrayList<Post2> posts);
        void onRelatedError(String error);
    }

    public FetchRelateds(FetchRelatedsCallback callback, int postId, String ignoreIds) {
        super("content/getrelateds", requestType.GET, true);
        this.callback = callback;
        addParam("post_id", postId);
        // The ids parameter is added without the emptiness check the feed loaders make.
        addParam("ids", ignoreIds);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        super.doInBackground(voids);
        if (success) {
            try {
                JSONArray array = response.getJSONArray("relateds");
                for (int q = 0; q < array.length(); q++) {
                    // No template or image check is made, so every parsed entry is delivered; one
                    // bad entry makes the whole load fail through the catch below.
                    relateds.add(PostFactory.parsePostDefinition(array.getJSONObject(q)));
                }
            } catch (Exception e) {
                success = false;
                CrashLogger.logException(e);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            callback.onRelatedLoaded(relateds);
        } else {
            callback.onRelatedError(errorMessage);
        }
    }
}
