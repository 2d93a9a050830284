/*
 * Once per process and at most once a day, asks users on Xiaomi or Huawei devices to let the app
 * start at boot, and opens the vendor's settings screen if they agree. checkBootPermissions gates
 * on a static flag and on a timestamp kept in the "manufacturer" preferences, then picks the
 * prompt for the device's manufacturer. Each prompt method either shows the dialog or, when the
 * vendor screen can't be resolved, sets "skipProtectedAppsMessage". That flag is also written by
 * the dialog's checkbox, and once true it stops all later prompts, as does a true
 * "bootCompletedIntentReceived".
 */
package net.norderio.androidapps.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.ui.activities.BaseActivity;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AutoStartHelper {
    /**
     * Lives only as long as the process; it is set after the first call whatever the outcome, so
     * later calls in the same process do nothing.
     */
    private static boolean bootCheckDone = false;

    public static void checkBootPermissions(final BaseActivity activity) {
        if (!bootCheckDone) {
            final SharedPreferences manufacturerPrefs = activity.getSharedPreferences("manufacturer", Context.MODE_PRIVATE);
            // Check at most once a day
            DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
            boolean checkBoot;
            // The empty default means no check was ever recorded, which forces a check.
            String lastCheckDate = manufacturerPrefs.getString("lastCheckBootPermissions", "");
            if (!lastCheckDate.isEmpty()) {
                DateTime lastCheckDateTime = dtf.parseDateTime(lastCheckDate);
                // daysBetween counts whole days only: a check 23 hours ago gives 0 and is skipped,
                // while one 25 hours ago gives 1 and runs. The stored string is parsed with the
                // same pattern it is written with.
                int days = Days.daysBetween(lastCheckDateTime, DateTime.now()).getDays();
                checkBoot = days >= 1;
            } else {
                checkBoot = true;
            }
            if (checkBoot) {
                // Stored before the prompt decision, so the daily limit applies even when no
                // dialog is shown.
                manufacturerPrefs.edit().putString("lastCheckBootPermissions", dtf.print(DateTime.now())).apply();
                if (!manufacturerPrefs.getBoolean("bootCompletedIntentReceived", false) && !manufacturerPrefs.getBoolean("skipProtectedAppsMessage", false)) {
                    // Any other manufacturer gets no prompt.
                    if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                        showXiaomiPrompt(activity, manufacturerPrefs);
                    } else if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
                        showHuaweiPrompt(activity, manufacturerPrefs);
                    }
                }
            }
            bootCheckDone = true;
        }
    }

    /**
     * Targets the MIUI autostart screen by explicit component; if the device lacks it, the skip
     * flag is set for good.
     */
    private static void showXiaomiPrompt(BaseActivity activity, SharedPreferences manufacturerPrefs) {
        Intent intent = new Intent();
        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        if (isIntentResolvable(intent, activity)) {
            showDontShowAgainDialog(activity, manufacturerPrefs, intent);
        } else {
            SharedPreferences.Editor edit = manufacturerPrefs.edit();
            edit.putBoolean("skipProtectedAppsMessage", true);
            edit.apply();
        }
    }

    private static void showHuaweiPrompt(BaseActivity activity, SharedPreferences manufacturerPrefs) {
        Intent intent = new Intent();
        intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        if (isIntentResolvable(intent, activity)) {
            showDontShowAgainDialog(activity, manufacturerPrefs, intent);
        } else {
            SharedPreferences.Editor edit = manufacturerPrefs.edit();
            edit.putBoolean("skipProtectedAppsMessage", true);
            edit.apply();
        }
    }

    /**
     * True when at least one activity matches; checking first keeps startActivity from failing
     * later when the button is pressed.
     */
    private static boolean isIntentResolvable(Intent intent, BaseActivity activity) {
        return activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * The checkbox writes the skip flag on every toggle, so unchecking clears it again, whichever
     * button is then pressed.
     */
    private static void showDontShowAgainDialog(final BaseActivity activity, final SharedPreferences manufacturerPrefs, final Intent intent) {
        CheckBox dontShowAgain = new AppCompatCheckBox(activity);
        dontShowAgain.setText(R.string.generic_dont_show_again);
        dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor edit = manufacturerPrefs.edit();
                edit.putBoolean("skipProtectedAppsMessage", isChecked);
                edit.apply();
            }
        });
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialogBuilder.setTitle(R.string.boot_permissions_title);
        // The app name fills the placeholder in the explanation string.
        alertDialogBuilder.setMessage(activity.getString(R.string.boot_permissions_explanation, activity.getString(R.string.app_name)));
        alertDialogBuilder.setView(dontShowAgain);
        alertDialogBuilder.setPositiveButton(R.string.boot_permissions_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.startActivity(intent);
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.generic_cancel, null);
        alertDialogBuilder.show();
    }
}
