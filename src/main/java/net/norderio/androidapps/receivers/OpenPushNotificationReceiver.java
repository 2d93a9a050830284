/*
 * Handles taps on push notifications and the delete intent of grouped ones. Every broadcast resets
 * the grouped count and title list. An open action also reports its tracking code and routes its
 * deep link, either straight to the target screen or through SplashActivity when app features or
 * config are not ready yet.
 */
package net.norderio.androidapps.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.net.register.PushOpenedParser;
import net.norderio.androidapps.util.DeepLinkUtils;
import net.norderio.androidapps.ui.activities.SplashActivity;

public class OpenPushNotificationReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        // This runs before the action check, so dismissing the grouped notification also restarts
        // the count at zero.
        context.getSharedPreferences("notifications", Context.MODE_PRIVATE).edit().putInt("numberPushNotifications", 0).putString("multiTitle", "").apply();
        if ("openPushNotification".equals(intent.getAction())) {
            if (intent.hasExtra("trackingCode")) {
                new PushOpenedParser(intent.getStringExtra("trackingCode")).execute(new Void[0]);
            }

            if(intent.hasExtra("deeplink")) {
                final Intent newIntent;
                if (AppApplication.isFeaturesLoaded() && !AppApplication.getConfig().isIncomplete()) {
                    newIntent = DeepLinkUtils.getIntent(context, intent.getStringExtra("deeplink"));
                } else {
                    newIntent = new Intent(context, SplashActivity.class);
                    newIntent.setAction(Intent.ACTION_MAIN);
                    newIntent.putExtra("deeplink", intent.getStringExtra("deeplink"));
                }
                if (newIntent != null) {
                    // A receiver context is not an activity, so NEW_TASK is needed to start one.
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(newIntent);
                }
            }
        }
    }
}
