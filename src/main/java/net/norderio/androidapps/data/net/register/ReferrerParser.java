/*
 * Sends the given referrer with the device id to register/referrer as a GET, then reads an
 * optional install_source string from the response. The install source, or the error message, goes
 * to an optional listener. Parsing happens in doInBackground after the base request runs;
 * onPostExecute only dispatches the stored result.
 */
package net.norderio.androidapps.data.net.register;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.DeviceUtils;

import org.json.JSONException;

public class ReferrerParser extends ApiParser {

    private final ReferrerListener listener;
    private String installSource;

    public ReferrerParser(ReferrerListener listener, String referrer) {
        super("register/referrer", requestType.GET, false);
        this.listener = listener;

        addParam("device_id", DeviceUtils.getAndroidId());
        addParam("referrer", referrer);
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);

        if (success) {
            try {
                // A missing or JSON-null install_source leaves installSource null while success
                // stays true, so the listener gets onInstallSourceReceived(null).
                if (response.has("install_source") && !response.isNull("install_source")) {
                    installSource = response.getString("install_source");
                }
            } catch (JSONException e) {
                // Clearing success routes a parse error to onFailure; this block does not set
                // errorMessage, so the listener sees whatever value the base class left there.
                success = false;
                CrashLogger.logException(e);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // A null listener is allowed here, and the result is simply dropped.
        if (listener == null) {
            return;
        }

        if (success) {
            listener.onInstallSourceReceived(installSource);

        } else {
            listener.onFailure(errorMessage);

        }
    }

    public interface ReferrerListener {
        void onInstallSourceReceived(String installSource);

        void onFailure(String message);
    }
}
