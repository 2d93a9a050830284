/*
 * Fetches one page of a user list for the given nick, named by userName, together with the profile
 * object in the response. userName is used twice: as the last path segment of the request and as
 * the key of the array read from the response, so the two must match. After the inherited request
 * step, doInBackground parses both, and onPostExecute delivers them or the error message.
 */
package net.norderio.androidapps.data.net.user;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.User;
import net.norderio.androidapps.definition.UserProfile;
import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPageTask extends ApiParser {
    public interface UserPageListener {
        void onSuccess(ArrayList<User> users, UserProfile profile);

        void onError(String error);
    }

    private final UserPageListener listener;
    private final ArrayList<User> users;
    private final String userName;
    private UserProfile profile;

    public UserPageTask(UserPageListener listener, String userName, String nick, int page) {
        super("user/" + userName, requestType.GET, true);
        this.listener = listener;
        this.userName = userName;
        addParam("nick", nick);
        addParam("page", page);
        users = new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);
        if (success) {
            try {
                // For a userName of "followers", the request goes to user/followers and the users
                // come from the followers array.
                JSONArray array = response.getJSONArray(userName);
                for (int i = 0; i < array.length(); i++) {
                    User user = User.fromJson(array.getJSONObject(i));
                    // Entries without a nick are dropped, so a page can hold fewer users than the
                    // server sent.
                    if (user.getNick() != null) {
                        users.add(user);
                    }
                }
                // A missing profile object throws after the users are already filled, which turns
                // the whole result into an error.
                JSONObject jsonProfile = response.getJSONObject("profile");
                profile = UserProfile.fromJson(jsonProfile);
            } catch (JSONException e) {
                success = false;
                CrashLogger.logException(e);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            listener.onSuccess(users, profile);
        } else {
            listener.onError(errorMessage);
        }
    }
}
