/*
 * Marks in the "manufacturer" preferences that the boot broadcast arrived, then schedules the
 * periodic chat sync job again for a signed-in user.
 */
package net.norderio.androidapps.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.services.ChatService;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppApplication.getContext().getSharedPreferences("manufacturer", android.content.Context.MODE_PRIVATE).edit().putBoolean("bootCompletedIntentReceived", true).apply();

        // With no session, no job is scheduled here.
        if (UserSession.isLoggedIn()) {
            ChatService.scheduleChatSync();
        }
    }
}
