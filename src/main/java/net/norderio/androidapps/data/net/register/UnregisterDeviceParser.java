/*
 * POSTs the device id to register/unregister and then tells the listener it is unregistered; the
 * response is not parsed.
 */
package net.norderio.androidapps.data.net.register;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.util.DeviceUtils;

public class UnregisterDeviceParser extends ApiParser {

    private final UnregisterDeviceListener listener;

    public UnregisterDeviceParser(UnregisterDeviceListener listener) {
        super("register/unregister", requestType.POST, false);
        this.listener = listener;

        addParam("device_id", DeviceUtils.getAndroidId());
    }

    @Override
    protected void onPostExecute(Void result) {
        // onUnregistered fires whether or not the request succeeded, because success is never
        // checked; the listener must be non-null.
        listener.onUnregistered();
    }

    public interface UnregisterDeviceListener {
        void onUnregistered();
    }
}
