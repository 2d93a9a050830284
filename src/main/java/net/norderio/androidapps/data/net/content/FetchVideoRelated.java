/*
 * Loads at most one related post for a video post. doInBackground fills related only when the
 * response has a non-null related object, and onPostExecute calls back only when related was
 * found, passing it together with the postId kept from the constructor.
 */
package net.norderio.androidapps.data.net.content;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.util.CrashLogger;

public class FetchVideoRelated
        extends ApiParser {

    private final VideoRelatedCallback callback;
    private final int postId;

    private Post2 related = null;

    public interface VideoRelatedCallback {
        void onRelatedLoaded(int postId, Post2 related);
    }

    public FetchVideoRelated(VideoRelatedCallback callback, int postId) {
        super("content/getvideorelated", requestType.GET, true);
        this.callback = callback;
        this.postId = postId;
        addParam("post_id", postId);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        super.doInBackground(voids);
        if (success) {
            try {
                if (response.has("related") && !response.isNull("related")) {
                    related = Post2.fromJson(response.getJSONObject("related"));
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
        // A failed request, a missing related object and a parse error all end without a callback,
        // since related then stays null.
        if (related != null) {
            callback.onRelatedLoaded(postId, related);
        }
    }

}
