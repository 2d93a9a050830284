/*
 * Registers an email and password with a POST to login/signup, also sending the device id and
 * country. On success it parses the new user's profile and requirements from the reply.
 * doInBackground turns a parse failure into an ordinary failure with its own message, and
 * onPostExecute calls onSignedUp or onSignupFailed according to success.
 */
package net.norderio.androidapps.data.net.login;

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

public class Signup
        extends ApiParser {

    private final SignupListener listener;
    private UserProfile profile;
    private ProfileRequirements requirements;

    public interface SignupListener {
        public void onSignedUp(UserProfile me, ProfileRequirements reqs, ArrayList<Badge> newBadges, Points allPoints);

        public void onSignupFailed(String error);
    }

    /**
     * Performs signup
     */
    public Signup(SignupListener listener, String email, String password) {
        super("login/signup", requestType.POST, false);
        this.listener = listener;

        addParam("email", email);
        addParam("password", password);
        addParam("device_id", DeviceUtils.getAndroidId());
        addParam("country", DeviceUtils.getCountryCode());
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);
        if (success) {
            try {
                profile = UserProfile.fromJson(response.getJSONObject("profile"));
                // Requirements are parsed from the whole reply, not from a nested object.
                requirements = ProfileRequirements.fromJson(response);
            } catch (JSONException e) {
                // Clearing success is needed because onPostExecute branches on it. Without this, a
                // broken reply would reach onSignedUp with missing data.
                success = false;
                errorMessage = "Error parsing login/signup";
                CrashLogger.logMessage(Log.ERROR, errorMessage);
                CrashLogger.logException(e);
            }
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        // Cancellation is reported as an ordinary failure with the message "cancelled", and only
        // when a listener is set.
        if (listener != null) {
            listener.onSignupFailed("cancelled");
        }
    }

    @Override
    protected void onPostExecute(Void v) {
        if (success) {
            listener.onSignedUp(profile, requirements, getBadges(), getPoints());
        } else {
            listener.onSignupFailed(errorMessage);
        }
    }
}
