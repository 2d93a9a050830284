/*
 * Fetches a text from "/legacy/<which>" with GET and hands it to a Listener. doInBackground runs
 * the superclass request, then copies the "txt" field of the response into text. onPostExecute
 * reports text on success, or the superclass error message otherwise.
 */
package net.norderio.androidapps.data.net;

import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONException;

public class LegacyTextParser extends ApiParser {

	private String text;
	private final Listener listener;

	public interface Listener {
		void onLoaded(String text);
		void onError(String errorMessage);
	}

	/**
	 * Sends no user credentials; the other constructor lets the caller choose.
	 */
	public LegacyTextParser(Listener listener, String which) {
		super("/legacy/" + which, requestType.GET, false);
		this.listener = listener;
	}

	public LegacyTextParser(Listener listener, String which, boolean sendUserCredentials) {
		super("/legacy/" + which, requestType.GET, sendUserCredentials);
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(Void... params) {
		super.doInBackground(params);
		if (this.success) {
			try {
				// A missing or null "txt" is not an error: text stays null and onLoaded still
				// receives null.
				if (this.response.has("txt") && !this.response.isNull("txt"))
					this.text = this.response.getString("txt");

			} catch (JSONException ex) {
				this.success = false;
				CrashLogger.logException(ex);
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (this.success) {
			this.listener.onLoaded(this.text);

		} else {
			this.listener.onError(this.errorMessage);
		}
	}
}
