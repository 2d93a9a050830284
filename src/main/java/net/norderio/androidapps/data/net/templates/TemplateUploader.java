/*
 * Uploads one picture as a multipart request and returns the key the server assigns to it. The
 * constructor attaches the image Uri. After the base request, doInBackground reads the key, and
 * onPostExecute reports either the key or the base error message.
 */
package net.norderio.androidapps.data.net.templates;

import android.net.Uri;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONException;

public class TemplateUploader extends ApiParser {

    // Listeners
    private final TemplateUploadCallback listener;

    // Vars
    private String key;


    // Construct -----------------------------------------------------------------------------------

    public TemplateUploader(TemplateUploadCallback listener, Uri imageUri) {
        super("/templating/upload", requestType.MULTIPART, true);

        // Init data
        this.listener = listener;

        addPicture(imageUri);
    }


    // AsyncTask methods ---------------------------------------------------------------------------

    @Override
    protected Void doInBackground(Void... voids) {
        super.doInBackground(voids);

        if (success) {
            try {
                // A missing or null key does not count as a failure, so onUploaded can receive
                // null.
                if (response.has("key") && !response.isNull("key")) {
                    key = response.getString("key");
                }
            } catch (JSONException e) {
                // A JSON error turns the result into a failure, which goes to onUploadError with
                // the errorMessage held by the base class.
                success = false;
                CrashLogger.logException(e);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        if (success) {
            listener.onUploaded(key);
        } else {
            listener.onUploadError(errorMessage);
        }
    }


    // Callbacks -----------------------------------------------------------------------------------

    public interface TemplateUploadCallback {
        void onUploaded(String key);
        void onUploadError(String message);
    }
}
