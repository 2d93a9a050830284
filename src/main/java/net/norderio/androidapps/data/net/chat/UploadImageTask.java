/*
 * Uploads the image at a Uri as a multipart request and parses the reply into an ImageInfo.
 */
package net.norderio.androidapps.data.net.chat;

import android.net.Uri;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.ImageInfo;
import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONException;

public class UploadImageTask extends ApiParser {

	private ImageInfo image;
	private final Listener listener;

	public UploadImageTask(Listener listener, Uri uri) {
		super("/chat/upload", requestType.MULTIPART, true);
		this.listener = listener;
		this.addPicture (uri);
	}

	@Override
	protected Void doInBackground(Void... params) {
		super.doInBackground(params);
		if (this.success) {
			try {
				// The whole response object, not a field inside it, is handed to
				// ImageInfo.fromJson.
				this.image = ImageInfo.fromJson(this.response);

			} catch (JSONException ex) {
				this.success = false;
				CrashLogger.logException(ex);
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// The outcome depends on whether image was set, not on success, so a failed request or a
		// parse error reaches onError.
		if (this.image != null)
			this.listener.onUploaded(this.image);
		else
			this.listener.onError(this.errorMessage);
	}

	public interface Listener {
		void onUploaded(ImageInfo info);
		void onError(String errorMessage);
	}
}
