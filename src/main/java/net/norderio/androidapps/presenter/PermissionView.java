/*
 * Base for screens that ask for runtime permissions: subclasses supply the result callbacks and
 * the reactions to each dialog, while this class provides the request call, modal OK dialogs and a
 * snackbar that links to the app's system settings page. Any overlay placed in the container is
 * tracked in overlayView, and both isViewShown and removeOverlay rely on that field being null
 * whenever no overlay is present.
 */
package net.norderio.androidapps.presenter;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.ui.activities.BaseActivity;

/**
 * Class to handle user view for permissions
 */

public abstract class PermissionView {

    protected final ViewGroup container;
    protected final int requestCode;
    protected final BaseActivity activity;
    /**
     * Non-null only while an overlay sits in the container; isViewShown reads it and removeOverlay
     * clears it.
     */
    protected View overlayView;

    public PermissionView(BaseActivity activity, ViewGroup container, int requestCode) {
        this.activity = activity;
        this.container = container;
        this.requestCode = requestCode;
    }

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onRequestPermissionsResult(int requestCode, int[] grantResults);

    void requestPermission(String[] permissions, String checkboxText, int requestCode) {
        // Stores true in the "perms" preferences, keyed by the checkbox text, before the system
        // prompt appears, so the request is on record even if the prompt is dismissed.
        AppApplication.getInstance().getSharedPreferences("perms", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(checkboxText, true)
                .apply();

        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public void showErrorDialog(int errorText) {
        // Not cancelable, so the dialog can only be closed with OK, which always reaches
        // onErrorDialogOk; showMessageDialog works the same way with onMessageDialogOk.
        new AlertDialog.Builder(activity)
                .setMessage(errorText)
                .setCancelable(false)
                .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onErrorDialogOk();
                    }
                })
                .show();
    }

    public void showPermissionSnackbar(int textId) {
        // Anchored to the root view so it shows over the whole screen; the snackbar's own text
        // view is then looked up and recoloured white.
        Snackbar snackbar = Snackbar.make(container.getRootView(), textId, Snackbar.LENGTH_LONG);
        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text))
                    .setTextColor(ContextCompat.getColor(container.getContext(), R.color.white));
        snackbar.setAction(R.string.permissions_enable_now, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens this app's details page in system settings, where permissions can be
                // turned on; if the device has no such screen, ActivityNotFoundException is
                // swallowed and the tap does nothing.
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + AppApplication.getInstance().getPackageName()));
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                }
            }
        });
        snackbar.show();
    }

    protected abstract void onErrorDialogOk();

    protected abstract void onMessageDialogOk();

    /**
     * Called to notify the permission view to do a screen refresh.
     */
    public abstract void onRefresh();

    /**
     * Shows a message dialog with an ok button
     *
     * @param message Dialog text
     */
    public void showMessageDialog(int message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onMessageDialogOk();
                    }
                })
                .show();
    }

    public void removeOverlay() {
        // Setting overlayView to null afterwards makes isViewShown report false.
        container.removeView(overlayView);
        overlayView = null;
    }

    public boolean isViewShown() {
        return overlayView != null;
    }
}
