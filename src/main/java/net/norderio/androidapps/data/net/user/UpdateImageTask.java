/*
 * Uploads a picture as a multipart request to user/updateimage and gives the listener an ImageInfo
 * built from the url field of the response, or calls onError, which carries no message.
 */
package net.norderio.androidapps.data.net.user;

import android.net.Uri;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.ImageInfo;
import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONException;

public class UpdateImageTask extends ApiParser {
    public interface UpdateImageListener {
        void onSuccess(ImageInfo image);

        void onError();
    }

    private final UpdateImageListener listener;
    /**
     * Stays null when the response has no url or a null one.
     */
    private ImageInfo image;

    public UpdateImageTask(UpdateImageListener listener, Uri imageUri) {
        super("user/updateimage", requestType.MULTIPART, true);
        this.listener = listener;
        addPicture(imageUri);
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);
        if (success) {
            try {
                if (response.has("url") && !response.isNull("url")) {
                    image = new ImageInfo(response.getString("url"));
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
        // A successful request without a url still goes to onError, since there is no image to
        // hand over.
        if (success && image != null) {
            listener.onSuccess(image);
        } else {
            listener.onError();
        }
    }
}
