/*
 * Pings the chat service with the app version code and tells the listener whether the reply's
 * "status" was 0.
 */
package net.norderio.androidapps.data.net.chat;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.net.ApiParser;

import org.json.JSONException;

public class PingTask extends ApiParser {

	private final Listener listener;
	private boolean pingOk = false;

	public PingTask(PingTask.Listener listener) {
		super("chat/ping", requestType.GET, true);
		this.listener = listener;
		this.addParam ("app_version", AppApplication.getVersionCode());
	}

	@Override
	protected Void doInBackground(Void... params) {
		super.doInBackground(params);
		try {
			// Unlike the other tasks, this checks the response even when the request failed. No
			// response, no status or a non-numeric status leaves pingOk false.
			if (this.response != null && this.response.has("status") && !this.response.isNull("status")) {
				int status = this.response.getInt("status");
				this.pingOk = status == 0;
			}

		} catch (JSONException e) { }

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		this.listener.onPingResult(this.pingOk);
	}

	public interface Listener {
		void onPingResult(boolean ok);
	}
}
