/*
 * Requests suggested users from user/suggest and turns the users array of the response into
 * UserProfile objects. The constructor sets the query parameters, including two optional ones.
 * After the inherited request step, doInBackground parses the array, and onPostExecute delivers
 * the list or the error message.
 */
package net.norderio.androidapps.data.net.user;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.UserProfile;
import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONArray;
import org.json.JSONException;

public class SuggestUsersTask extends ApiParser {
    public interface SuggestUsersListener {
        void onSuccess(ArrayList<UserProfile> users);

        void onError(String error);
    }

    private final SuggestUsersListener listener;
    private final ArrayList<UserProfile> users;

    public SuggestUsersTask(SuggestUsersListener listener, String ids, String facebookIds, boolean justNear) {
        super("user/suggest", requestType.GET, true);
        this.listener = listener;
        users = new ArrayList<>();
        addParam("ids", ids);
        // just_near is sent as 1 only when requested and is otherwise left out rather than sent as
        // 0; the second id list is likewise left out when null.
        if (justNear) {
            addParam("just_near", 1);
        }
        if (facebookIds != null) {
            addParam("facebook_ids", facebookIds);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);
        if (success) {
            try {
                JSONArray array = response.getJSONArray("users");
                for (int i = 0; i < array.length(); i++) {
                    UserProfile user = UserProfile.fromJson(array.getJSONObject(i));
                    // Entries without a nick are skipped, so the list can be shorter than the
                    // response array.
                    if (user.getNick() != null) {
                        users.add(user);
                    }
                }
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
            listener.onSuccess(users);
        } else {
            listener.onError(errorMessage);
        }
    }
}
