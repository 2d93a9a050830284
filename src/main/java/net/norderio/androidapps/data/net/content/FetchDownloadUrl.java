package net.norderio.androidapps.data.net.content;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONException;

public class FetchDownloadUrl
        extends ApiParser {

    private final DownloadUrlCallback callback;

    private String url;

    public interface DownloadUrlCallback {
        void downloadPdf(String url);
        void onDownloadError(String error);
    }

    public FetchDownloadUrl(DownloadUrlCallback callback, int postId) {
        // The third super argument is false here, unlike every other content request.
        super("content/download", requestType.GET, false);
        this.callback = callback;
        addParam("post_id", postId);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        super.doInBackground(voids);
        if (success) {
            try {
                if (response.has("url") && !response.isNull("url")) {
                    url = response.getString("url");
                }
            } catch (JSONException e) {
                success = false;
                CrashLogger.logException(e);
            }
        }
        return null;
    }

    /**
     * This is decided by url alone, not success. A missing, null or empty url reports an error, so
     * a successful response without a url still goes to onDownloadError.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        if (url == null || url.isEmpty()) {
            callback.onDownloadError(errorMessage);
        } else {
            callback.downloadPdf(url);
        }
    }
}
