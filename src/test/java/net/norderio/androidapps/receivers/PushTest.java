/*
 * Drives the app's push and system broadcast handling end to end against the test server. Each
 * data message is handed straight to the messaging service, then the shadow NotificationManager is
 * polled for what was posted, and the server store's record of the device is read back to check
 * the registered token, the tracking codes reported as opened and the install source. Posting and
 * reporting can finish after the call returns, so the tests wait with waitUntil and idle before
 * asserting, and each test except the broadcast one logs in first.
 */
package net.norderio.androidapps.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.evernote.android.job.JobManager;
import com.google.firebase.messaging.RemoteMessage;
import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.services.MyFirebaseMessagingService;
import net.norderio.androidapps.ui.activities.AppStarter;
import net.norderio.androidapps.ui.activities.ExitGuard;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.SplashActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Push registration and messages, and the system's broadcasts: install referrer, boot completed. */
public class PushTest extends AppStarter {

    /**
     * Key for the device record in the server store; device() and opened() both read the record
     * kept under it.
     */
    private static final String DEVICE = "0123456789abcdef";

    /**
     * Built from app when the test instance is created; its shadow records every posted
     * notification, which the tests count and look up by tag and id.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Hands the service a data message, as Firebase does when one arrives. */
    private static void push(String... keysAndValues) {
        // Keys sit at even positions and values at odd ones, so push("title", "A", "body", "B")
        // yields a two-entry bundle; an odd count of arguments throws on the missing last value.
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // A new service instance is set up for each message, and the bundle becomes the
        // RemoteMessage's data map.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    /** The device as the stand-in knows it, or null. */
    private static JSONObject device() {
        try {
            // JSONException is checked, so it is rethrown as an AssertionError to keep the helper
            // usable inside waitUntil lambdas.
            return server.store().deviceOf(DEVICE);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean opened(String trackingCode) {
        // Plain substring test on the serialized "opened" array, so "c42" matches ["c42"];
        // device() is called twice and reads the store each time.
        return device() != null && device().optJSONArray("opened").toString().contains(trackingCode);
    }

    @Test
    public void aPushShowsANotificationAndOpeningItReportsAndRoutes() throws Exception {
        logIn("ana");
        MainActivity main = startMain().get();
        // Firebase hands the service the device's token, which the app registers.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("fcm-1");
        // Registration happens in the background; the "deviceRegistered" flag in the "install"
        // preferences is what signals it finished before the token is checked.
        waitUntil(() -> app.getSharedPreferences("install", 0).getBoolean("deviceRegistered", false));
        assertEquals("fcm-1", device().optString("register_token"));

        // A full data message: title and body become the notification text, and the deeplink
        // /post/3 decides where opening it leads.
        push("title", "Nuevo comentario", "body", "bruno comentó tu receta", "bigImage", "https://localhost/img/post_1.png",
                "deeplink", "https://localhost/post/3", "trackingCode", "c42");
        waitUntil(() -> shadowOf(notifications).size() == 1);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Nuevo comentario", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("bruno comentó tu receta", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Plain pushes use the "notifs" channel, while the chat push below is expected on "chat".
        assertEquals("notifs", shown.getChannelId());
        // Idling lets the main screen react to the push by showing the badge on its bar.
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainBar).findViewById(R.id.badge).getVisibility());

        // Sending the content PendingIntent acts as a user tap; the post id 3 comes from the
        // deeplink's last segment.
        shown.contentIntent.send();
        idle();
        assertEquals(3, nextStarted(FullPostActivity.class).getIntExtra("postId", -1));
        // Opening is reported to the server, which stores the tracking code in the device's
        // "opened" list.
        waitUntil(() -> opened("c42"));

        // A chat message goes to its conversation's notification; a picture shows as such.
        push("chat_id", "9", "title", "bruno", "body", "[https://localhost/img/post_1.png;640;480]", "deeplink", "/chat/9");
        // A chat push is posted under the chat_id "9" as tag with id 0, so each conversation keeps
        // its own notification.
        waitUntil(() -> shadowOf(notifications).getNotification("9", 0) != null);
        Notification chat = shadowOf(notifications).getNotification("9", 0);
        assertEquals("chat", chat.getChannelId());
        // A body in the bracket form of an image link with width and height is replaced by the
        // chat_image string instead of being shown raw.
        assertEquals(app.getString(R.string.chat_image), chat.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, app.getSharedPreferences("chat_notifications", 0).getInt("global", 0));

        // A push that must close the app closes it, and the next start reloads.
        assertTrue(ExitGuard.exits(() -> {
            push("mustCloseApp", "1");
            idle();
        }));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("mustReload", false));
    }

    @Test
    public void pushesStackIntoASummaryThatOpensThroughTheSplashWhenTheAppIsNotRunning() throws Exception {
        logIn("ana");
        // Resets the launch state so the app counts as not running, which routes the summary's tap
        // through the splash.
        AppApplication.resetLaunchState();
        push("title", "Primera", "body", "uno", "deeplink", "/post/3");
        waitUntil(() -> shadowOf(notifications).size() == 1);
        push("title", "Segunda", "body", "dos", "deeplink", "/post/4");
        String summaryTitle = app.getString(R.string.have_new_notifications);
        // The second push turns the stack into a summary whose title is have_new_notifications,
        // still a single notification as the next line checks.
        waitUntil(() -> summaryTitle.equals(shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TITLE)));
        assertEquals(1, shadowOf(notifications).size());

        shadowOf(notifications).getNotification(0).contentIntent.send();
        idle();
        Intent splash = nextStarted(SplashActivity.class);
        // The summary opens the notifications list instead of either post's link.
        assertEquals("/notifications", splash.getStringExtra("deeplink"));
        // The summary reports the tracking code "MULTI", and opening it resets the pending push
        // count to 0; the default -1 makes a missing key fail.
        waitUntil(() -> opened("MULTI"));
        assertEquals(0, app.getSharedPreferences("notifications", 0).getInt("numberPushNotifications", -1));

        // The splash loads the app and hands the link on to the main screen, which routes it.
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup();
        idle();
        assertEquals(2, nextStarted(MainActivity.class).getIntExtra("tab", -1));
    }

    @Test
    public void theInstallReferrerIsSentAndBootSchedulesTheChatSync() throws Exception {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=amigos&utm_medium=invite"));
        idle();
        // The install source is taken from utm_source in the referrer, so "amigos" here.
        waitUntil(() -> device() != null && "amigos".equals(device().optString("install_source")));
        assertEquals("utm_source=amigos&utm_medium=invite", app.getSharedPreferences("install", 0).getString("referrer", ""));
        // Waits until the error flag is written at all, then requires false; the default true
        // makes a missing key fail too.
        waitUntil(() -> app.getSharedPreferences("install", 0).contains("referrerRegisterError"));
        assertFalse(app.getSharedPreferences("install", 0).getBoolean("referrerRegisterError", true));

        logIn("ana");
        // Cancelling first means the single job counted afterwards can only come from the boot
        // broadcast.
        JobManager.instance().cancelAllForTag("chat_service_tag");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag("chat_service_tag").size());
    }
}
