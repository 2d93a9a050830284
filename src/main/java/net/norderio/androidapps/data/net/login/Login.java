/*
 * Signs a user in either with email and password (a POST to login/authorize) or with a social
 * account id (a GET to login/social). It then reports a logged-in profile with its requirements, a
 * ban with its reason, a cancellation or an error. Both constructors also send the device id and
 * country. One doInBackground parses the reply for both forms, reading the profile and then either
 * the ban reason or the requirements. onPostExecute branches on loggedIn rather than on success.
 */
package net.norderio.androidapps.data.net.login;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.ProfileRequirements;
import net.norderio.androidapps.definition.UserProfile;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.DeviceUtils;

import org.json.JSONException;

public class Login
        extends ApiParser {

    private final LoginListener listener;
    private UserProfile profile;
    private ProfileRequirements requirements;
    /**
     * Set only when the profile and the ban or requirements step parse without error. This flag,
     * not success, chooses the callback.
     */
    private boolean loggedIn = false;
    /**
     * Stays null unless the reply has a non-null "banned" value.
     */
    private String bannedReason = null;

    public interface LoginListener {
        void onLoggedIn(UserProfile profile, ProfileRequirements requirements, ArrayList<Badge> newBadges, Points allPoints);
        void onBanned(UserProfile profile, String reason);

        void onLoginCancelled();

        void onLoginError(String error);
    }

    /**
     * Performs login
     */
    public Login(LoginListener listener, String email, String password) {
        super("login/authorize", requestType.POST, false);
        this.listener = listener;

        addParam("email", email);
        addParam("password", password);
        addParam("device_id", DeviceUtils.getAndroidId());
        addParam("country", DeviceUtils.getCountryCode());
    }

    protected Void doInBackground(Void... params) {
        super.doInBackground(params);
        if (success) {
            try {
                // "profile" is required. If it is missing, an exception is thrown and loggedIn
                // stays false.
                profile = UserProfile.fromJson(response.getJSONObject("profile"));
                // A non-null "banned" value replaces requirements parsing, so banned users get no
                // ProfileRequirements.
                if (response.has("banned") && !response.isNull("banned")) {
                    bannedReason = response.getString("banned");
                } else {
                    requirements = ProfileRequirements.fromJson(response);
                }
                loggedIn = true;
            } catch (JSONException e) {
                // success is left set here, but loggedIn is still false, so the listener gets
                // onLoginError with this message.
                errorMessage = "Error parsing login/authorize";
                CrashLogger.logMessage(Log.ERROR, errorMessage);
                CrashLogger.logException(e);
            }
        }
        return null;
    }

    /**
     * Cancellation has its own callback, separate from login errors.
     */
    protected void onCancelled() {
        listener.onLoginCancelled();
    }

    /**
     * Social sign-in. Any provider value other than 1 or 2 sends neither id key.
     */
    public Login(LoginListener listener, String userId, String userMail, String userImage, int provider) {
        super("login/social", requestType.GET, false);
        this.listener = listener;

        addParam("email", userMail);
        addParam("country", DeviceUtils.getCountryCode());
        // provider 1 is Google, 2 is Facebook
        if (provider == 1) {
            addParam("google_id", userId);
        } else if (provider == 2) {
            addParam("fb_id", userId);
        }
        addParam("image", userImage);
        addParam("device_id", DeviceUtils.getAndroidId());
    }

    protected void onPostExecute(Void v) {
        if (loggedIn) {
            // An empty banned string counts as not banned. In that case requirements were not parsed, so
            // onLoggedIn receives null requirements.
            if (!TextUtils.isEmpty(bannedReason)) {
                listener.onBanned(profile, bannedReason);
            } else {
                listener.onLoggedIn(profile, requirements, getBadges(), getPoints());
            }
        } else {
            listener.onLoginError(errorMessage);
        }
    }
}
