/*
 * Receives Firebase tokens and data messages and builds the app's notifications. A new token is
 * stored and registered with the backend, and this service's listener callbacks set
 * "deviceRegistered" in the "install" preferences. Each data message is sorted into the chat,
 * manager or general channel and shown through showNotification. Unless the message is for the
 * open conversation, a broadcast follows that tells screens to reload or close. showNotification,
 * also called by the chat job, builds and posts on a worker thread. General notifications share a
 * counter and title list in the "notifications" preferences, which OpenPushNotificationReceiver
 * resets.
 */
package net.norderio.androidapps.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melvero.recetasdecocina.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.net.register.RegisterDeviceParser;
import net.norderio.androidapps.definition.ChatMessage;
import net.norderio.androidapps.definition.ImageInfo;
import net.norderio.androidapps.util.ChatNotifications;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.receivers.OpenPushNotificationReceiver;
import net.norderio.androidapps.ui.activities.ChatActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService implements RegisterDeviceParser.RegisterDeviceListener {

    /**
     * Channels exist only from API 26, so below that nothing is created. The ids "notifs", "pm"
     * and "chat" must match the names onMessageReceived and the chat job pass to showNotification.
     */
    public static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel("notifs", "General", NotificationManager.IMPORTANCE_DEFAULT));
            notificationManager.createNotificationChannel(new NotificationChannel("pm", "Manager", NotificationManager.IMPORTANCE_DEFAULT));
            // Chat uses high importance, so it can alert more prominently than the two
            // default-importance channels.
            notificationManager.createNotificationChannel(new NotificationChannel("chat", "Chat", NotificationManager.IMPORTANCE_HIGH));
        }
    }

    private void registerToken(String token) {
        CrashLogger.logMessage(Log.INFO, "Firebase token refreshed, registering device with Firebase token: " + token);
        // "deviceRegistered" goes to false before the request, so it only reads true after
        // onInstallSourceReceived confirms this token.
        AppApplication.getContext().getSharedPreferences("install", MODE_PRIVATE).edit().putString("FirebaseToken", token).putBoolean("deviceRegistered", false).apply();
        new RegisterDeviceParser(this, token).execute(new Void[0]);
    }

    @Override
    public void onInstallSourceReceived(String source) {
        CrashLogger.logMessage(Log.INFO, "Device registered successfully");
        AppApplication.getContext().getSharedPreferences("install", MODE_PRIVATE).edit().putBoolean("deviceRegistered", true).apply();
        if (source != null) {
            AppApplication.setCustomDimensionValue(2, source);
        }
    }

    @Override
    public void onNewToken(final String token) {
        CrashLogger.logMessage(Log.DEBUG, "new token!");
        registerToken(token);
    }

    @Override
    public void onFailure(String msg) {
        CrashLogger.logMessage(Log.ERROR, "Error registering device: " + msg);
        // A failure leaves the flag false, matching the reset in registerToken.
        AppApplication.getContext().getSharedPreferences("install", MODE_PRIVATE).edit().putBoolean("deviceRegistered", false).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A message with an empty data map is ignored entirely, with no notification and no
        // broadcast.
        if (!remoteMessage.getData().isEmpty()) {
            CrashLogger.logMessage(Log.DEBUG, "Push notification received: " + remoteMessage.getData().toString());
            String notificationChannel;
            String chat_id = null;
            // A "chat_id" key wins over the "type" field; "PUSH_MANAGER" selects the manager
            // channel and anything else falls to general.
            if (remoteMessage.getData().containsKey("chat_id")) {
                notificationChannel = "chat";
                chat_id = remoteMessage.getData().get("chat_id");
                if (ChatActivity.isCurrentConversation(chat_id)) {
                    return; // do not show notification for current open conversation
                }
                // The conversation is marked unread even when the title or body is missing and no
                // notification is shown.
                ChatNotifications.markUnread(chat_id);
            } else if ("PUSH_MANAGER".equals(remoteMessage.getData().get("type"))) {
                notificationChannel = "pm";
            } else {
                notificationChannel = "notifs";
            }

            String title = remoteMessage.getData().get("title");
            String content = remoteMessage.getData().get("body");

            // Both title and body must be non-empty; otherwise nothing is posted, but the
            // broadcast below is still sent.
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(content)) {
                String bigImageUrl = null;
                if (notificationChannel.equals("chat")) {
                    // For chat, a body that parses as an image is replaced by the chat_image text
                    // and the image becomes the big picture. The payload's "bigImage" is only used
                    // for other channels.
                    ImageInfo img = ChatMessage.parseImage(content);
                    if (img != null) {
                        content = getString(R.string.chat_image);
                        bigImageUrl = img.getBaseUrl();
                    }
                } else {
                    bigImageUrl = remoteMessage.getData().get("bigImage");
                }
                showNotification(this, notificationChannel, title, content, remoteMessage.getData().get("miniImage"),
                        bigImageUrl,
                        remoteMessage.getData().get("deeplink"), remoteMessage.getData().get("trackingCode"), chat_id);
            }

            Intent updateHomeIntent = new Intent();
            // Only the exact string "1" requests closing, and it also sets "mustReload" in the
            // default preferences.
            if ("1".equals(remoteMessage.getData().get("mustCloseApp"))) {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("mustReload", true).apply();
                updateHomeIntent.setAction("closeApp");
            } else if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(content) && !notificationChannel.equals("chat")) {
                updateHomeIntent.setAction("markNotifiactions");
            }
            sendBroadcast(updateHomeIntent);
        }
    }

    /**
     * Posting runs on a new thread because the image downloads below use blocking network calls,
     * which Android forbids on the main thread. Callers return at once and get no result.
     */
    public static void showNotification(final Context context, final String notificationChannel, final String title, final String content,
                                        final String miniImageUrl, final String bigImageUrl, final String deeplink, final String trackingCode,
                                        final String conversationId) {
        new Thread(new Runnable() {
            public void run() {
                // The channel id given here must be one created in createNotificationChannels for
                // the post to appear on API 26 and up.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannel);
                builder.setSmallIcon(R.drawable.logo_small);
                builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                builder.setDefaults(NotificationCompat.DEFAULT_ALL);
                builder.setColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
                builder.setAutoCancel(true);
                final String hasNewNotificationString = context.getResources().getString(R.string.have_new_notification);
                builder.setTicker(hasNewNotificationString);
                SharedPreferences notificationPrefs = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
                int numberPushNotifications;
                // The read, increment and write of the counter happen under a class lock so two
                // notifications posted together in this process do not both read the same count.
                synchronized (MyFirebaseMessagingService.class) {
                    numberPushNotifications = notificationPrefs.getInt("numberPushNotifications", 0);
                    // Only general notifications are counted, get the delete intent that resets
                    // the count, and add their title to "multiTitle".
                    if (notificationChannel.equals("notifs")) {
                        Intent dismissIntent = new Intent(context, OpenPushNotificationReceiver.class);
                        dismissIntent.setAction("dismissPushNotification");
                        builder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                        // For example, a first post with title A reads 0, stores 1 and sets
                        // "multiTitle" to "\nA", and is shown alone. A second post with title B
                        // reads 1, stores 2, sets "multiTitle" to "\nA\nB", and takes the summary
                        // branch below.
                        final int newNumberPushNotifications = numberPushNotifications + 1;
                        notificationPrefs.edit().putInt("numberPushNotifications", newNumberPushNotifications)
                                .putString("multiTitle", notificationPrefs.getString("multiTitle", "").concat("\n").concat(title)).apply();
                    }
                }
                // The test uses the count read before this post's increment, so the summary
                // appears from the second pending general notification on.
                if (notificationChannel.equals("notifs") && numberPushNotifications > 0) {
                    builder.setContentTitle(context.getResources().getString(R.string.have_new_notifications));
                    // The list starts with a newline because each title is appended after one.
                    builder.setContentText(notificationPrefs.getString("multiTitle", ""));
                    Intent intent = new Intent(context, OpenPushNotificationReceiver.class);
                    intent.setAction("openPushNotification");
                    intent.putExtra("deeplink", "/notifications");
                    intent.putExtra("trackingCode", "MULTI");
                    // All open intents but chat's use request code 0 and the same action. With
                    // FLAG_UPDATE_CURRENT, the latest post's extras replace those of every earlier
                    // notification still showing.
                    builder.setContentIntent(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                } else {
                    builder.setContentTitle(title);
                    builder.setContentText(content);
                    // A failed download is logged and the notification is posted without the big
                    // picture.
                    if (!TextUtils.isEmpty(bigImageUrl)) {
                        HttpURLConnection connection = null;
                        try {
                            connection = (HttpURLConnection) new URL(bigImageUrl).openConnection();
                            connection.setDoInput(true);
                            connection.connect();
                            InputStream input = connection.getInputStream();
                            Bitmap bigImage = BitmapFactory.decodeStream(input);
                            input.close();
                            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                            bigPictureStyle.bigPicture(bigImage);
                            bigPictureStyle.setSummaryText(content);
                            builder.setStyle(bigPictureStyle);
                        } catch (IOException e) {
                            CrashLogger.logMessage(Log.ERROR, "Error decoding notification big image: " + e.getMessage());
                        } finally {
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                    }
                    // The mini image becomes the large icon; a chat without one falls back to the
                    // bundled avatar, and other channels get none.
                    if (!TextUtils.isEmpty(miniImageUrl)) {
                        HttpURLConnection connection = null;
                        try {
                            connection = (HttpURLConnection) new URL(miniImageUrl).openConnection();
                            connection.setDoInput(true);
                            connection.connect();
                            InputStream input = connection.getInputStream();
                            Bitmap miniImage = BitmapFactory.decodeStream(input);
                            input.close();
                            builder.setLargeIcon(miniImage);
                        } catch (IOException e) {
                            CrashLogger.logMessage(Log.ERROR, "Error decoding notification mini image: " + e.getMessage());
                        } finally {
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                    } else if (notificationChannel.equals("chat")) {
                        builder.setLargeIcon(BitmapFactory.decodeResource(AppApplication.getContext().getResources(), R.drawable.avatar));
                    }

                    Intent openIntent = new Intent(context, OpenPushNotificationReceiver.class);
                    openIntent.setAction("openPushNotification");
                    // A null deep link or tracking code is left out, so
                    // OpenPushNotificationReceiver then skips routing or reporting.
                    if (deeplink != null) {
                        openIntent.putExtra("deeplink", deeplink);
                    }
                    if (trackingCode != null) {
                        openIntent.putExtra("trackingCode", trackingCode);
                    }
                    // Each conversation's notification keeps its own open intent.
                    builder.setContentIntent(PendingIntent.getBroadcast(context, conversationId != null ? conversationId.hashCode() : 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                }
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    // These ids decide replacement. Each conversation has its own tagged slot, and
                    // general notifications share one untagged slot 0, which is why they are
                    // summarised. Manager ones are slotted by title, so a repeated title replaces
                    // the earlier one. Any other channel posts nothing.
                    switch (notificationChannel) {
                        case "chat":
                            mNotificationManager.notify(conversationId, 0, builder.build());
                            break;
                        case "notifs":
                            mNotificationManager.notify(0, builder.build());
                            break;
                        case "pm":
                            mNotificationManager.notify(title, 0, builder.build());
                            break;
                        default:
                            break;
                    }
                }
            }
        }).start();
    }
}
