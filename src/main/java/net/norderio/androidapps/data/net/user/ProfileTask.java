/*
 * Loads a user's profile by nick and routes the outcome to one of five listener callbacks. On
 * success, doInBackground parses the profile object; when the inherited blocked flag is set
 * instead, it reads whether the block can be lifted. onPostExecute then picks, in this order of
 * precedence, success, blocked with unblock, blocked, not found for error code 404, or a generic
 * error.
 */
package net.norderio.androidapps.data.net.user;

import android.util.Log;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.UserProfile;
import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONException;

public class ProfileTask extends ApiParser {
    public interface ProfileListener {
        void onSuccess(UserProfile profile);

        void onError(String error);

        void onNotFound();

        void onBlocked(String error);

        void onBlockedCanUnblock(String error);
    }

    private final ProfileListener listener;
    private UserProfile profile = null;
    private boolean canUnblock = false;

    public ProfileTask(String nick, ProfileListener listener) {
        // The nick is appended to the path as given, with no encoding here.
        super("user/profile/nick/" + nick, requestType.GET, true);
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);
        if (success) {
            try {
                profile = UserProfile.fromJson(response.getJSONObject("profile"));
            } catch (JSONException e) {
                success = false;
                errorMessage = "Error parsing /user/profile/nick";
                CrashLogger.logMessage(Log.ERROR, errorMessage);
                CrashLogger.logException(e);
            }
        } else {
            // can_unblock is read only for blocked responses; a missing or null value leaves
            // canUnblock false, so the plain onBlocked callback is used.
            if (blocked && response.has("can_unblock") && !response.isNull("can_unblock")) {
                try {
                    this.canUnblock = response.getInt("can_unblock") != 0;
                } catch (JSONException e) {
                    success = false;
                    CrashLogger.logException(e);
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            listener.onSuccess(profile);
        } else {
            // Blocked is checked before the 404 code, so a blocked user never reaches onNotFound.
            if (blocked) {
                if (canUnblock) {
                    listener.onBlockedCanUnblock(errorMessage);
                } else {
                    listener.onBlocked(errorMessage);
                }
            } else {
                if (errorCode == 404) {
                    listener.onNotFound();
                } else {
                    listener.onError(errorMessage);
                }
            }
        }
    }
}
