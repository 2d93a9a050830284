package net.norderio.androidapps.data.net;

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
import net.norderio.androidapps.util.MediaFileHelper;

/**
 *  Downloads a post as an Instagram image.
 */
public class InstagramImageTask extends AsyncTask<Void, Void, Void> {

    public interface DownloadListener {
        /** Called when the image was properly downloaded.
         * @param uri {@link Uri} of the image in the file provider
         */
        void onSuccess(Uri uri);

        /** Called when the task fails. */
        void onFailure();
    }

    /** Listener to notify when the download is done. */
    private final DownloadListener listener;

    /** ID of the post to download. */
    private final int postId;

    /** Flag that indicates if the download was successful or not. */
    private boolean downloaded;

    public InstagramImageTask(DownloadListener listener, int postId) {
        this.listener = listener;
        this.postId = postId;
        this.downloaded = false;
    }

    /**
     * Port fixed at 443; for example, postId 42 gives "/templating/instagram?post_id=42". Returns
     * null if the URL cannot be built.
     */
    public static URL buildUrl(int postId) {
        try {
            return new URL("https", AppApplication.getContext().getString(R.string.app_api_host), 443, "/templating/instagram?post_id=" + postId);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        HttpsURLConnection conn = null;
        InputStream input = null;
        FileOutputStream output = null;
        try {
            URL url = buildUrl(postId);

            // If this task has been cancelled, don't run
            if (isCancelled()) {
                return null;
            }

            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestProperty("Accept",  "image/png");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("GET");
            conn.connect();

            // If this task has been cancelled, don't run
            if (isCancelled()) {
                return null;
            }
            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                // Only HTTP 200 is accepted. The body overwrites the shared temp picked file.
                output = new FileOutputStream(MediaFileHelper.getTempPickedFile());
                input = conn.getInputStream();
                byte[] buffer = new byte[1024];
                int read;
                while (true) {
                    read = input.read(buffer);
                    if (read != -1) {
                        output.write(buffer, 0, read);
                    } else {
                        break;
                    }
                }
                // Set only after the whole stream has been copied without an IOException.
                downloaded = true;
            }
        } catch (IOException e) {
            // Download failed; the failure is reported in onPostExecute
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) { /* IGNORED */ }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        if (downloaded) {
            // Resolves the same temp file through the app's FileProvider authority, so the
            // listener gets a content URI instead of a file path.
            Uri uri = FileProvider.getUriForFile(AppApplication.getContext(), AppApplication.getContext().getString(R.string.app_file_provider_authority), MediaFileHelper.getTempPickedFile());
            listener.onSuccess(uri);
        } else {
            listener.onFailure();
        }
    }
}
