/*
 * Sends profile edits to the user/edit endpoint, either as an arbitrary key/value map or as the
 * experience and topics pair. When the request fails, doInBackground reads the name of the
 * rejected field from the response. onPostExecute passes that field with the error message to the
 * listener, except for a 404 response code, which is reported as an invalid token with an empty
 * field.
 */
package net.norderio.androidapps.data.net.user;

import androidx.collection.SimpleArrayMap;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONException;

public class EditUserTask extends ApiParser {
    public interface EditUserListener {
        void onSuccess();

        void onError(String error, String errorField);
    }

    private final EditUserListener listener;
    /**
     * Starts empty, so onError gets a non-null field even when the response names none or reading
     * it fails.
     */
    private String field = "";

    public EditUserTask(EditUserListener listener, SimpleArrayMap<String, String> parameters) {
        super("user/edit/", requestType.POST, true);
        this.listener = listener;
        addParams(parameters);
    }

    public EditUserTask(EditUserListener listener, int experience, String topics) {
        super("user/edit", requestType.POST, true);
        this.listener = listener;
        addParam("experience", experience);
        addParam("topics", topics);
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);
        if (success || response == null || !response.has("field") || response.isNull("field")) {
            return null;
        }
        try {
            field = response.getString("field");
        } catch (JSONException e) {
            CrashLogger.logException(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            listener.onSuccess();
        } else {
            if (responseCode == 404) {
                // invalid token
                listener.onError("Invalid token", "");
            } else {
                listener.onError(errorMessage, field);
            }
        }
    }
}
