/*
 * Looks up contact details for a set of user ids with an authenticated GET to "chat/info" and
 * returns them as Contact objects. The ids string is sent unchanged. doInBackground parses the
 * "users" array, and onPostExecute reports the list or the error message.
 */
package net.norderio.androidapps.data.net.chat;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Contact;
import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONArray;
import org.json.JSONException;

public class LoadConversationTask extends ApiParser {

	private final ArrayList<Contact> contacts = new ArrayList<Contact>();
	private final ConversationListener listener;

	public LoadConversationTask(ConversationListener listener, String ids) {
		super("chat/info", requestType.GET, true);
		this.listener = listener;
		this.addParam ("ids", ids);
	}

	@Override
	protected Void doInBackground(Void... params) {
		super.doInBackground(params);
		if (this.success) {
			try {
				// A missing "users" array or a bad item fails the whole task, so the listener
				// never receives a partial list.
				JSONArray json = this.response.getJSONArray("users");
				for (int i = 0; i < json.length(); i++)
					this.contacts.add(Contact.fromJson(json.getJSONObject(i)));

			} catch (JSONException ex) {
				this.success = false;
				CrashLogger.logException(ex);
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (this.success)
			this.listener.onLoaded(this.contacts);
		else
			this.listener.onError(this.errorMessage);
	}

	public interface ConversationListener {
		void onLoaded(ArrayList<Contact> contacts);
		void onError(String errorMessage);
	}
}
