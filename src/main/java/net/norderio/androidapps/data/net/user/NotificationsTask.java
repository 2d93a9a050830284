/*
 * Fetches notifications as a list of Banner objects with a GET to user/notifications, sending the
 * session token from UserSession. After the inherited request step, doInBackground converts each
 * element of the notifications array. onPostExecute delivers the filled list or the error message
 * to the listener.
 */
package net.norderio.androidapps.data.net.user;

import android.util.Log;

import java.util.ArrayList;

import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Banner;
import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationsTask extends ApiParser {
    public interface NotificationsListener {
        void onSuccess(ArrayList<Banner> banners);

        void onError(String error);
    }

    private final NotificationsListener listener;
    private final ArrayList<Banner> banners;

    public NotificationsTask(NotificationsListener listener) {
        super("user/notifications", requestType.GET, false);
        this.listener = listener;
        // The token is read once, when the task is built, not when it runs.
        addParam("token", UserSession.getToken());
        banners = new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);
        if (success) {
            try {
                JSONArray notifications = response.getJSONArray("notifications");
                for (int i = 0; i < notifications.length(); i++) {
                    banners.add(Banner.fromJson(notifications.getJSONObject(i)));
                }
            } catch (JSONException e) {
                success = false;
                errorMessage = "Error parsing /user/notifications";
                CrashLogger.logMessage(Log.ERROR, errorMessage);
                CrashLogger.logException(e);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            listener.onSuccess(banners);
        } else {
            listener.onError(errorMessage);
        }
    }
}
