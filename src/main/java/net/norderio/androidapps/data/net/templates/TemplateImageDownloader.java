/*
 * Downloads a generated PNG for one template over HTTPS, outside the shared API request base, and
 * stores it in the app's temporary picked-image file. doInBackground builds the path from the
 * session token and template id, then streams the body into that file. It sets success only once
 * the whole body is copied. onPostExecute turns the file into a content Uri through the
 * FileProvider authority and reports it, or reports failure. Every network or file error is
 * swallowed and leaves success false.
 */
package net.norderio.androidapps.data.net.templates;

import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import com.melvero.recetasdecocina.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.util.MediaFileHelper;

public class TemplateImageDownloader extends AsyncTask<Void, Void, Void> {

    // Listeners and vars
    private final TemplateImageCallback listener;
    private final int templateId;
    private boolean success;


    // Construct -----------------------------------------------------------------------------------

    public TemplateImageDownloader(TemplateImageCallback listener, int templateId) {
        this.listener = listener;
        this.templateId = templateId;
        success = false;
    }


    // AsyncTask methods ---------------------------------------------------------------------------

    @Override
    protected Void doInBackground(Void... voids) {
        // The token and template id travel as query parameters of a GET request. The host comes
        // from a string resource and the port is fixed at 443.
        final String strPath = "/templating/generate?token=" + UserSession.getToken() + "&template=" + templateId;
        URL url;

        try {
            url = new URL("https", AppApplication.getContext().getString(R.string.app_api_host), 443, strPath);

            // Cancellation is checked before opening the connection and again after connecting, so
            // a cancelled task does no further network or file work. AsyncTask then calls
            // onCancelled instead of onPostExecute.
            if (!isCancelled()) {
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                try {
                urlConnection.setRequestProperty("Accept", "image/png");
                // The connect and read phases are each bounded, to 10 s.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                if (!isCancelled()) {
                    // Only HTTP 200 writes the file. Any other status leaves success false and
                    // ends in onImageFailed.
                    if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        FileOutputStream outputStream = null;
                        InputStream inputStream = null;

                        try {
                            // FileOutputStream truncates the existing temp file, so each download
                            // replaces the previously picked image.
                            outputStream = new FileOutputStream(MediaFileHelper.getTempPickedFile());
                            inputStream = urlConnection.getInputStream();

                            byte[] data = new byte[1024];
                            int count;

                            // read may fill less than the 1024-byte buffer, so only count bytes
                            // are written. For example, a 2500-byte body could arrive as 1024,
                            // 1024 and 452 bytes, with -1 marking the end.
                            while ((count = inputStream.read(data)) != -1) {
                                outputStream.write(data, 0, count);
                            }

                            // Set only after the loop finishes, so an IOException mid-stream
                            // leaves success false even though a partial file may remain.
                            success = true;
                        } catch (MalformedURLException e) { // Do nothing
                        } catch (IOException e) { // Do nothing
                        } finally {
                            // A failure while closing is ignored and does not undo success.
                            try {
                                if (inputStream != null)
                                    inputStream.close();

                                if (outputStream != null)
                                    outputStream.close();
                            } catch (IOException e) { // Do nothing
                            }
                        }
                    }
                }
                } finally {
                    // In finally, so the connection is released after success, a non-200 status,
                    // cancellation or an exception.
                    urlConnection.disconnect();
                }
            }

        } catch (MalformedURLException e) { // Do nothing
        } catch (IOException e) { // Do nothing
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        if (success) {
            // Built on the main thread from the same temp file written above, using the provider
            // authority from resources. Receivers therefore get a content Uri rather than a file
            // path.
            Uri imageUri = FileProvider.getUriForFile(AppApplication.getContext(), AppApplication.getContext().getString(R.string.app_file_provider_authority), MediaFileHelper.getTempPickedFile());
            listener.onImageReady(imageUri);
        } else {
            listener.onImageFailed();
        }
    }


    // Callback ------------------------------------------------------------------------------------

    public interface TemplateImageCallback {
        void onImageReady(Uri imageUri);
        void onImageFailed();
    }
}
