/*
 * Takes the install referrer broadcast, saves the referrer string and hands it to ReferrerParser
 * with this receiver as its listener. The listener callbacks record the outcome in the "install"
 * preferences as "referrerRegisterError", and a success may set analytics custom dimension 2 from
 * the returned source.
 */
package net.norderio.androidapps.receivers;

import android.util.Log;
import androidx.legacy.content.WakefulBroadcastReceiver;

import android.content.Context;
import android.content.Intent;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.net.register.ReferrerParser;
import net.norderio.androidapps.util.CrashLogger;

public class InstallBroadcastReceiver extends WakefulBroadcastReceiver implements ReferrerParser.ReferrerListener {
    public void onFailure(String msg) {
        CrashLogger.logMessage(Log.ERROR, "Error sending installation referrer: " + msg);
        AppApplication.getContext().getSharedPreferences("install", Context.MODE_PRIVATE).edit().putBoolean("referrerRegisterError", true).apply();
    }

    public void onInstallSourceReceived(String source) {
        CrashLogger.logMessage(Log.INFO, "Installation referrer sent successfully");
        AppApplication.getContext().getSharedPreferences("install", Context.MODE_PRIVATE).edit().putBoolean("referrerRegisterError", false).apply();
        // A null source leaves dimension 2 unchanged while still clearing the error flag.
        if (source != null) {
            AppApplication.setCustomDimensionValue(2, source);
        }
    }

    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        // A broadcast without a "referrer" extra is ignored, so nothing is saved or sent.
        if (referrer != null) {
            CrashLogger.logMessage(Log.INFO, "Sending installation referrer: " + referrer);
            AppApplication.getContext().getSharedPreferences("install", Context.MODE_PRIVATE).edit().putString("referrer", referrer).apply();
            new ReferrerParser(this, referrer).execute(new Void[0]);
        }
    }
}
