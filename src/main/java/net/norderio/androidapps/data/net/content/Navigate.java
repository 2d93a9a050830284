/*
 * Loads posts together with navigators, parsed as Poll objects, for the ids already loaded and a
 * facets JSON string. doInBackground reads the posts array, keeping posts with a valid template
 * and at least one image, then the navigators array, skipping entries for which Poll.fromJson
 * returns null. onPostExecute hands both lists to onNavigated, or the error message to onError.
 */
package net.norderio.androidapps.data.net.content;

import android.text.TextUtils;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Poll;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.PostFactory;

import org.json.JSONArray;
import org.json.JSONException;

public class Navigate
        extends ApiParser {

    private final NavigateCallback callback;
    private final ArrayList<Post2> posts = new ArrayList<>();
    private final ArrayList<Poll> navigators = new ArrayList<>();

    public interface NavigateCallback {
        void onError(String error);
        void onNavigated(ArrayList<Post2> posts, ArrayList<Poll> navigators);
    }

    public Navigate(NavigateCallback callback, String loadedIds, String facetsJson) {
        super("content/navigate", requestType.GET, true);
        this.callback = callback;
        // An empty or null loadedIds leaves out the ids parameter; facets is sent in every case.
        if (!TextUtils.isEmpty(loadedIds)) {
            addParam("ids", loadedIds);
        }
        addParam("facets", facetsJson);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        super.doInBackground(voids);
        if (success) {
            try {
                // This local posts array shadows the posts field, so kept items are added through
                // this.posts.
                JSONArray posts = response.getJSONArray("posts");
                for (int q = 0; q < posts.length(); q++) {
                    Post2 p = Post2.fromJson(posts.getJSONObject(q));
                    if (PostFactory.isValidPostType(p.getTemplate()) && !p.getImages().isEmpty()) {
                        this.posts.add(p);
                    }
                }

                // Both arrays are required: if navigators is absent, the JSONException makes the
                // whole call fail even after posts were collected.
                JSONArray navigators = response.getJSONArray("navigators");
                for (int q = 0; q < navigators.length(); q++) {
                    Poll p = Poll.fromJson(navigators.getJSONObject(q));
                    if (p != null) {
                        this.navigators.add(p);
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
            callback.onNavigated(posts, navigators);
        } else {
            callback.onError(errorMessage);
        }
    }

}
