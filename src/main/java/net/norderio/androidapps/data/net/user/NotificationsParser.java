/*
 * Either loads the user's notification settings or saves one of them on the same endpoint,
 * depending on the request type passed in. For GET, the constructor creates the list and
 * doInBackground turns each key of the notifications object into a toggle option. For POST, the
 * constructor sends that one setting as 1 or 0, and the response is not read. onPostExecute checks
 * the method again to choose between the loaded and saved callbacks.
 */
package net.norderio.androidapps.data.net.user;

import java.util.ArrayList;
import java.util.Iterator;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.ToggleOption;
import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsParser extends ApiParser {

    // Listener and other data
    private final NotificationsCallback listener;
    private ArrayList<ToggleOption> notifications;


    // Construct -----------------------------------------------------------------------------------

    public NotificationsParser(NotificationsCallback listener, requestType type, String notification, boolean value) {
        super("/user/managenotifications", type, true);

        // Init data
        this.listener = listener;
        // notifications is created only for GET. The POST path never reads it, so it stays null
        // there.
        if (type == requestType.GET) {
            notifications = new ArrayList<>();
        } else if (type == requestType.POST) {
            // The setting name itself is the parameter key, and the boolean is sent as 1 for on
            // and 0 for off.
            addParam(notification, value ? 1 : 0);
        }
    }


    // AsyncTask methods ---------------------------------------------------------------------------

    @Override
    protected Void doInBackground(Void... voids) {
        super.doInBackground(voids);

        if (method == requestType.GET && success) {
            try {
                JSONObject notificationsObject = response.getJSONObject("notifications");
                Iterator<String> iter = notificationsObject.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    ToggleOption option = ToggleOption.fromJson(key, notificationsObject.getJSONObject(key));
                    // An entry for which ToggleOption.fromJson returns null is dropped rather than
                    // failing the load.
                    if (option != null) {
                        notifications.add(option);
                    }
                }
            } catch (JSONException e) {
                success = false;
                CrashLogger.logException(e);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        if (success) {
            if (method == requestType.GET) {
                listener.onNotificationsLoaded(notifications);
            } else if (method == requestType.POST) {
                listener.onSaved();
            }
        } else {
            listener.onNotificationsError(errorMessage);
        }
    }


    // Callbacks -----------------------------------------------------------------------------------

    public interface NotificationsCallback {
        void onNotificationsLoaded(ArrayList<ToggleOption> options);
        void onNotificationsError(String errorMessage);
        void onSaved();
    }
}
