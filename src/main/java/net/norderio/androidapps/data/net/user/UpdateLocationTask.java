/*
 * Posts the device location to the user location endpoint and tells the listener only whether the
 * request succeeded.
 */
package net.norderio.androidapps.data.net.user;

import android.location.Location;

import net.norderio.androidapps.data.net.ApiParser;

public class UpdateLocationTask extends ApiParser {
    public interface UpdateLocationListener {
        void onSuccess();

        void onError();
    }

    private final UpdateLocationListener listener;

    public UpdateLocationTask(UpdateLocationListener listener, Location location) {
        super("/user/updatelocation", requestType.POST, true);
        this.listener = listener;
        // Sent as one latitude,longitude string using default double formatting, for example
        // 52.52,13.405.
        addParam("location", location.getLatitude() + "," + location.getLongitude());
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            listener.onSuccess();
        } else {
            listener.onError();
        }
    }
}
