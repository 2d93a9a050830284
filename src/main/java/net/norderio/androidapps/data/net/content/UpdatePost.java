/*
 * Updates a post's title and description and reports either rewards or errors keyed by field. A
 * successful response that carries an error object is turned into a failure, and its title and
 * description messages are copied into errors. onPostExecute gives badges and points to onUpdated
 * on success, otherwise it sends the errors map.
 */
package net.norderio.androidapps.data.net.content;

import android.text.TextUtils;

import java.util.ArrayList;

import androidx.collection.SimpleArrayMap;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePost
        extends ApiParser {

    private final UpdatePostCallback callback;
    private final SimpleArrayMap<String, String> errors;

    public interface UpdatePostCallback {
        void onFieldErrors(SimpleArrayMap<String, String> errors);
        void onUpdated(ArrayList<Badge> newBadges, Points newPoints);
    }

    public UpdatePost(UpdatePostCallback callback,
                      int postId, String title, String description) {
        super("content/update", requestType.POST, true);
        this.callback = callback;

        addParam("post_id", postId);
        addParam("title", title);
        addParam("description", description);

        errors = new SimpleArrayMap<>();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        super.doInBackground(voids);
        if (success) {
            if (response.has("error") && !response.isNull("error")) {
                success = false;
                try {
                    JSONObject err = response.getJSONObject("error");
                    if (err.has("title")) {
                        errors.put("title", err.getString("title"));
                    }
                    if (err.has("description")) {
                        errors.put("description", err.getString("description"));
                    }
                } catch (JSONException e) {
                    // A malformed error object is only logged; success stays false, so the caller
                    // still gets onFieldErrors with whatever entries were read before the
                    // exception.
                    CrashLogger.logException(e);
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            callback.onUpdated(getBadges(), getPoints());
        } else {
            // For example, a failed request with errorMessage set and no field errors yields a map
            // with one entry, other mapped to that message; if errorMessage is empty too, the map
            // is sent empty.
            if (!TextUtils.isEmpty(errorMessage) && errors.size() == 0) {
                errors.put("other", errorMessage);
            }
            callback.onFieldErrors(errors);
        }
    }

}
