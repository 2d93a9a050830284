package net.norderio.androidapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import net.norderio.androidapps.data.net.register.RegisterDeviceParser;
import net.norderio.androidapps.util.CrashLogger;

/**
 * Keeps the Firebase token registered with the server across launches, token changes and app
 * updates.
 */
public class AppInitializer implements OnSuccessListener<InstanceIdResult>, RegisterDeviceParser.RegisterDeviceListener {
    private final Context context;

    /**
     * The token request starts right away; context is used again when the callbacks arrive.
     */
    public AppInitializer(Context context) {
        this.context = context;
        // get a new Firebase Token
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this);
    }

    /**
     * Invoked once the device has been registered with the server
     */
    @Override
    public void onInstallSourceReceived(final String installSource) {
        CrashLogger.logMessage(Log.INFO, "FirebaseTokenRegisterer: Device registered successfully");
        SharedPreferences prefs = context.getSharedPreferences("install", Context.MODE_PRIVATE);
        // With the flag set, a later launch with the same token skips re-sending unless the
        // version changed.
        prefs.edit().putBoolean("deviceRegistered", true).apply();
        if (installSource != null)
            AppApplication.setCustomDimensionValue(2, installSource);
    }

    /**
     * This method is invoked after Firebase Token request
     */
    @Override
    public void onSuccess(InstanceIdResult instanceIdResult) {
        SharedPreferences pref = context.getSharedPreferences("install", Context.MODE_PRIVATE);
        final String token = instanceIdResult.getToken();
        // The empty default means no token has been stored yet.
        String oldFirebaseToken = pref.getString("FirebaseToken", "");
        if (!token.equals(oldFirebaseToken)) {
            // token not available or different, send it to the server
            CrashLogger.logMessage(Log.DEBUG, "FirebaseTokenRegisterer: FirebaseToken != oldFirebaseToken. Sending token: " + token);
            new RegisterDeviceParser(this, token).execute();
            // remember the token that was sent
            pref.edit().putString("FirebaseToken", token).putBoolean("deviceRegistered", false).apply();
        } else {
            //check if token has been correctly sent to the server in last attempt
            if (!pref.getBoolean("deviceRegistered", false)) {
                //last attempt failed
                CrashLogger.logMessage(Log.DEBUG, "FirebaseTokenRegisterer: FirebaseToken not available or last attempt not worked. Sending token: " + oldFirebaseToken);
                new RegisterDeviceParser(this, oldFirebaseToken).execute();
            } else {
                //last attempt would be OK, check app version and force a refresh if needed
                if (pref.getInt("app_version", -1) != AppApplication.getVersionCode()) {
                    CrashLogger.logMessage(Log.DEBUG, "FirebaseTokenRegisterer: FirebaseToken not available or last attempt not worked. Sending token: " + oldFirebaseToken);
                    new RegisterDeviceParser(this, oldFirebaseToken).execute();
                }
            }
        }
        // Stored on every call, so an update triggers one refresh; if that send fails, the
        // deviceRegistered check retries it.
        pref.edit().putInt("app_version", AppApplication.getVersionCode()).apply();
    }

    @Override
    public void onFailure(String error) {
        CrashLogger.logMessage(Log.ERROR, "FirebaseTokenRegisterer: Error registering device: " + error);
        SharedPreferences prefs = context.getSharedPreferences("install", Context.MODE_PRIVATE);
        // Clearing the flag makes the next launch send the token again.
        prefs.edit().putBoolean("deviceRegistered", false).apply();
    }
}
