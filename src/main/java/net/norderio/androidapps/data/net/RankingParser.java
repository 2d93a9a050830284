/*
 * Loads the ranking with an authenticated GET and parses it into a list of users and a list of
 * ranking entries. doInBackground fills both lists after the superclass request succeeds.
 * onPostExecute then passes them to the Listener or reports the error message.
 */
package net.norderio.androidapps.data.net;

import java.util.ArrayList;

import net.norderio.androidapps.definition.RankingEntry;
import net.norderio.androidapps.definition.User;
import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONArray;
import org.json.JSONException;

public class RankingParser extends ApiParser {

	private final ArrayList<User> users = new ArrayList<User>();
	private final ArrayList<RankingEntry> posts = new ArrayList<RankingEntry>();
	private final RankingParser.Listener listener;

	public RankingParser(RankingParser.Listener listener) {
		super("ranking", requestType.GET, true);
		this.listener = listener;
	}
	
	public interface Listener {
		void onLoaded(ArrayList<User> users, ArrayList<RankingEntry> posts);
		void onError(String errorMessage);
	}

	@Override
	protected Void doInBackground(Void... params) {
		super.doInBackground(params);
		if (this.success) {
			try {
				// Both the "users" and "posts" arrays are required. If either is missing or any
				// item fails to parse, success turns false and onError is called, even though
				// entries added before the failure stay in the lists.
				JSONArray json = this.response.getJSONArray("users");
				for (int i = 0; i < json.length(); i++)
					this.users.add(User.fromJson(json.getJSONObject(i)));

				json = this.response.getJSONArray("posts");
				for (int i = 0; i < json.length(); i++)
					this.posts.add(RankingEntry.fromJson(json.getJSONObject(i)));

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
			this.listener.onLoaded(this.users, this.posts);
		else
			this.listener.onError(this.errorMessage);
	}
}
