/*
 * Toggles following of a user, sent by nick, and reports the resulting follow state along with the
 * badges and points from the base class. The User object is kept so both callbacks can say which
 * user the result belongs to. doInBackground reads the following flag after the base request.
 * onPostExecute passes that flag with getBadges and getPoints.
 */
package net.norderio.androidapps.data.net.user;

import android.util.Log;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.User;
import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONException;

public class FollowUserParser extends ApiParser {

    // Listeners and objects
    private final FollowUserCallback listener;
    private final User user;

    // Vars
    private boolean following;


    // Construct -----------------------------------------------------------------------------------

    public FollowUserParser(FollowUserCallback listener, User user) {
        super("user/follow/", requestType.POST, true);

        // Init data
        this.listener = listener;
        this.user = user;

        addParam("nick", user.getNick());
    }


    // AsyncTask methods ---------------------------------------------------------------------------

    @Override
    protected Void doInBackground(Void... voids) {
        super.doInBackground(voids);

        if (success) {
            try {
                // following is required, so a missing key throws and fails the call. Only the
                // value 1 means following; 0 or any other number means not following.
                following = response.getInt("following") == 1;
            } catch (JSONException e) {
                success = false;
                // Replaces the base error message so the callback and the crash log both name the
                // endpoint that failed to parse.
                errorMessage = "Error parsing user/follow";
                CrashLogger.logMessage(Log.ERROR, errorMessage);
                CrashLogger.logException(e);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        if (success) {
            listener.onFollowed(user, following, getBadges(), getPoints());
        } else {
            listener.onFollowError(user, errorMessage);
        }
    }


    // Callbacks -----------------------------------------------------------------------------------

    public interface FollowUserCallback {
        void onFollowed(User user, boolean following, ArrayList<Badge> newBadges, Points newPoints);
        void onFollowError(User user, String errorMessage);
    }
}
