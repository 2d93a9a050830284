/*
 * Builds a POST request to register/pushopened carrying the device id and the given tracking code;
 * it declares no listener and parses no response.
 */
package net.norderio.androidapps.data.net.register;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.util.DeviceUtils;

public class PushOpenedParser extends ApiParser {

    public PushOpenedParser(String trackingCode) {
        super("register/pushopened", requestType.POST, false);

        addParam("device_id", DeviceUtils.getAndroidId());
        addParam("tracking_code", trackingCode);
    }
}
