/*
 * Runs an authenticated content search for a query in the device's country and collects matching
 * posts, users or both. The constructor builds the request parameters, and doInBackground parses
 * the response according to searchType. onPostExecute hands both lists to the Listener, and the
 * list for the kind not searched stays empty. A JSON error in either part turns the whole result
 * into an error.
 */
package net.norderio.androidapps.data.net;

import android.text.TextUtils;

import java.util.ArrayList;

import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.definition.User;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.DeviceUtils;
import net.norderio.androidapps.util.PostFactory;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchParser extends ApiParser {

	private final ArrayList<Post2> posts = new ArrayList<Post2>();
	private final ArrayList<User> users = new ArrayList<User>();
	private final SearchParser.Listener listener;
	// 0: posts and users, 1: posts only, 2: users only
	private final int searchType;

	public SearchParser(SearchParser.Listener listener, String query, String exclude_ids, int searchType) {
		super("content/search", requestType.GET, true);
		this.listener = listener;

		addParam ("country", DeviceUtils.getCountryCode());
		addParam ("query", query);
		// The "ids" parameter is sent only when exclude_ids is neither null nor empty.
		if (!TextUtils.isEmpty(exclude_ids)) addParam("ids", exclude_ids);
		this.searchType = searchType;
	}

	public interface Listener {
		void onLoaded(ArrayList<Post2> posts, ArrayList<User> users);
		void onError(String errorMessage);
	}

	@Override
	protected Void doInBackground(Void... params) {
		super.doInBackground(params);
		if (!this.success)
			return null;

		// A searchType other than 0, 1 or 2 parses nothing, so onLoaded receives two empty lists.
		if (this.searchType == 0 || this.searchType == 1) {
			try {
				JSONArray json = this.response.getJSONArray("posts");
				for (int i = 0; i < json.length(); i++) {
					Post2 post = Post2.fromJson(json.getJSONObject(i));
					// Posts whose template PostFactory does not accept are dropped without an
					// error.
					if (PostFactory.isValidPostType(post.getTemplate()))
						this.posts.add(post);
				}

			} catch (JSONException ex) {
				this.success = false;
				CrashLogger.logException(ex);
			}
		}

		if (this.searchType == 0 || this.searchType == 2) {
			// Unlike "posts", a missing or null "users" field is allowed and simply leaves the
			// user list empty.
			if (this.response.has("users") && !this.response.isNull("users")) {
				try {
					JSONArray json = this.response.getJSONArray("users");
					for (int i = 0; i < json.length(); i++) {
						User user = User.fromJson(json.getJSONObject(i));
						// Users without a nick are skipped.
						if (user.getNick () != null)
							this.users.add(user);
					}

				} catch (JSONException ex) {
					this.success = false;
					CrashLogger.logException(ex);
				}
			}
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (this.success) {
			this.listener.onLoaded(this.posts, this.users);

		} else {
			this.listener.onError(this.errorMessage);
		}
	}
}
