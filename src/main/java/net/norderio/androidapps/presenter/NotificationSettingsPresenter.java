/*
 * Connects the notification settings screen to NotificationsParser requests: loadSettings issues a
 * GET and shows the returned toggles, while saveSettings issues a POST for one toggle behind a
 * progress dialog. The presenter is the callback for both requests. The error path therefore
 * resets both the activity's loading state and the progress dialog, since it cannot tell which
 * request failed.
 */
package net.norderio.androidapps.presenter;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.data.net.user.NotificationsParser;
import net.norderio.androidapps.definition.ToggleOption;
import net.norderio.androidapps.ui.activities.NotificationsSettingsActivity;
import net.norderio.androidapps.util.ProgressHelper;

public class NotificationSettingsPresenter implements NotificationsParser.NotificationsCallback {

    private final NotificationsSettingsActivity activity;

    public NotificationSettingsPresenter(NotificationsSettingsActivity activity) {
        this.activity = activity;
    }

    /**
     * Sends one toggle's new state; the progress dialog stays up until onSaved or
     * onNotificationsError dismisses it.
     */
    public void saveSettings(String id, boolean active) {
        ProgressHelper.showProgressDialog(activity, R.string.generic_sending);
        new NotificationsParser(this, ApiParser.requestType.POST, id, active).execute();
        AppApplication.trackEvent("More", "Notification settings", "Save changes");
    }

    public void loadSettings() {
        activity.setLoading(true);
        new NotificationsParser(this, ApiParser.requestType.GET, null, false).execute();
    }


    @Override
    public void onNotificationsLoaded(ArrayList<ToggleOption> settings) {
        activity.showSettings(settings);
        activity.setLoading(false);
    }

    @Override
    public void onSaved() {
        ProgressHelper.dismissProgressDialog();
    }

    @Override
    public void onNotificationsError(String error) {
        activity.setLoading(false);
        ProgressHelper.dismissProgressDialog();
        activity.showErrorText(error);
    }
}
