/*
 * Sends the device id to login/logout with a GET. It then tells the listener whether the base
 * request succeeded, passing the error message on failure.
 */
package net.norderio.androidapps.data.net.login;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.util.DeviceUtils;

public class Logout
        extends ApiParser {

    private final LogoutListener listener;

    public Logout(LogoutListener listener) {
        super("login/logout", requestType.GET, false);
        this.listener = listener;

        addParam("device_id", DeviceUtils.getAndroidId());
    }

    protected void onPostExecute(Void v) {
        if (success) {
            listener.onLoggedOut();
        } else {
            listener.onLogoutFailed(errorMessage);
        }
    }

    public interface LogoutListener {
        void onLoggedOut();

        void onLogoutFailed(String error);
    }
}
