/*
 * Registers the device with register/device as a GET, sending the device id, country code, app
 * version and a fixed os value. The register token is added when it is non-empty, and the session
 * token when a user is logged in. After the base request, it reads an optional install_source and
 * passes it, or the error message, to the listener.
 */
package net.norderio.androidapps.data.net.register;

import android.text.TextUtils;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.DeviceUtils;

import org.json.JSONException;

public class RegisterDeviceParser extends ApiParser {

    private final RegisterDeviceListener listener;
    private String installSource;

    public RegisterDeviceParser(RegisterDeviceListener listener, String registerToken) {
        super("register/device", requestType.GET, false);
        this.listener = listener;

        addParam("device_id", DeviceUtils.getAndroidId());
        addParam("country", DeviceUtils.getCountryCode());
        addParam("app_version", AppApplication.getVersionCode());
        addParam("os", "android");

        // TextUtils.isEmpty treats null and "" alike, so either one omits register_token entirely
        // rather than sending an empty value.
        if (!TextUtils.isEmpty(registerToken)) {
            addParam("register_token", registerToken);
        }

        // Pass the user token when a user is logged in.
        if (UserSession.isLoggedIn()) {
            addParam("token", UserSession.getToken());
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);

        if (success) {
            try {
                // An absent or null install_source keeps installSource null and still counts as
                // success.
                if (response.has("install_source") && !response.isNull("install_source")) {
                    installSource = response.getString("install_source");
                }
            } catch (JSONException e) {
                // A JSON error flips success, so onPostExecute reports onFailure with errorMessage
                // instead of a partial result.
                success = false;
                CrashLogger.logException(e);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The listener must be non-null: unlike ReferrerParser, there is no null check before
        // dispatch.
        if (success) {
            listener.onInstallSourceReceived(installSource);

        } else {
            listener.onFailure(errorMessage);

        }
    }

    public interface RegisterDeviceListener {
        void onInstallSourceReceived(String installSource);

        void onFailure(String message);
    }
}
