/*
 * Shows one switch per notification setting, each of which saves its new state through the
 * presenter under the setting's key. The presenter is built with this activity in the constructor,
 * and loadSettings is called once the layout exists. showSettings fills the list, and setLoading
 * shows or hides the loading overlay over it.
 */
package net.norderio.androidapps.ui.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.ToggleOption;
import net.norderio.androidapps.presenter.NotificationSettingsPresenter;

public class NotificationsSettingsActivity extends BaseActivity  {

    /**
     * Created in the constructor, before any view exists, so nothing may reach the views until
     * onCreate has set rootView.
     */
    private final NotificationSettingsPresenter presenter;

    public NotificationsSettingsActivity() {
        requiresLogin = true;

        presenter = new NotificationSettingsPresenter(this);
    }

    /**
     * Rows are appended to push_layout without clearing it, so a second call adds a second set of
     * rows.
     */
    public void showSettings(final ArrayList<ToggleOption> settings) {
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout pushLayout = rootView.findViewById(R.id.push_layout);

        for (int i = 0; i < settings.size(); i++) {
            View cellView = inflater.inflate(R.layout.row_notification_setting, pushLayout, false);

            // Each listener keeps its own row index so a change saves that row's key.
            final int index = i;
            final SwitchCompat switchNotification = cellView.findViewById(R.id.switch_notification);
            // The starting state is set before the listener is attached, so filling the list
            // triggers no saves.
            switchNotification.setChecked(settings.get(i).getActive());
            switchNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
                    // Every flip saves at once with the new state; there is no batch save.
                    presenter.saveSettings(settings.get(index).getKey(), enabled);
                }
            });

            TextView notificationTitle = cellView.findViewById(R.id.notification_title);
            notificationTitle.setText(settings.get(i).getLabel());

            pushLayout.addView(cellView);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An invalid session leaves before the layout is set, so loadSettings is never called.
        if (finishIfSessionInvalid()) {
            return;
        }

        setContentView(R.layout.activity_notifications_settings);
        rootView = findViewById(R.id.root_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_text);

        toolbarTitle.setText(R.string.account_notifications_settings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Loading comes after rootView is set because showSettings and setLoading look up views
        // through it.
        presenter.loadSettings();

        AppApplication.trackScreen("Notification settings");
    }

    @Override
    public void onPointsUpdated(Points pendingPoints, int activityResultCode) {
        
    }

    /**
     * Shows the loading overlay when true and removes it from layout when false.
     */
    public void setLoading(boolean isLoading) {

        if (isLoading) {
            rootView.findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.loading_layout).setVisibility(View.GONE);
        }
    }
}
