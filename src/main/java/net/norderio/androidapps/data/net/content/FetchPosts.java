/*
 * Loads a feed of posts from a content endpoint chosen by the caller, sending the device country
 * and, when given, ids to leave out and a network flag. doInBackground keeps only posts whose
 * template passes isValidPostType and that carry enough images, and onPostExecute hands the kept
 * list or the error message to the callback.
 */
package net.norderio.androidapps.data.net.content;

import android.text.TextUtils;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.DeviceUtils;
import net.norderio.androidapps.util.PostFactory;

import org.json.JSONArray;
import org.json.JSONException;

public class FetchPosts
        extends ApiParser {

    private final FetchPostsCallback callback;
    private final ArrayList<Post2> posts = new ArrayList<>();

    public interface FetchPostsCallback {
        void onPostsLoadFailed(String error);
        void onPostsLoaded(ArrayList<Post2> posts);
    }

    public FetchPosts(FetchPostsCallback callback, String endpoint, String ignoreIds, boolean loadNetwork) {
        // The endpoint string is appended to the content/ path as given, so the caller decides
        // which feed is requested.
        super("content/" + endpoint, requestType.GET, true);
        this.callback = callback;
        addParam("country", DeviceUtils.getCountryCode());
        // An empty or null ignoreIds sends no ids parameter at all rather than an empty one.
        if (!TextUtils.isEmpty(ignoreIds)) {
            addParam("ids", ignoreIds);
        }
        // The network flag is sent as 1 only when requested; otherwise the parameter is absent.
        if (loadNetwork) {
            addParam("network", 1);
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        super.doInBackground(voids);
        if (success) {
            try {
                JSONArray postArray = response.getJSONArray("posts");
                for (int q = 0; q < postArray.length(); q++) {
                    Post2 p = Post2.fromJson(postArray.getJSONObject(q));
                    // template 3 needs at least two images, the others at least one
                    if (PostFactory.isValidPostType(p.getTemplate())
                            && (((p.getTemplate() != 3) && !p.getImages().isEmpty())
                                || (p.getTemplate() == 3) && (p.getImages().size() >= 2))
                            ) {
                        posts.add(p);
                    }
                }
            } catch (JSONException e) {
                success = false;
                CrashLogger.logException(e);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            callback.onPostsLoaded(posts);
        } else {
            callback.onPostsLoadFailed(errorMessage);
        }
    }

}
