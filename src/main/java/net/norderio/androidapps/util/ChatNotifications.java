package net.norderio.androidapps.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.collection.SimpleArrayMap;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.data.net.chat.ChatsFetchTask;
import net.norderio.androidapps.definition.Conversation;

public class ChatNotifications {

    public static void clearAll() {
        SharedPreferences sharedPreferences = AppApplication.getContext().getSharedPreferences("chat_notifications", Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().apply();
    }

    public static void syncFromServer() {
        if (UserSession.isLoggedIn()) {
            new ChatsFetchTask(true, new ChatsFetchTask.ChatsListener() {
                @Override
                public void onChatsLoaded(SimpleArrayMap<String, Conversation> chats) {
                    clearAll();

                    for (int i = 0; i < chats.size(); i++) {
                        ChatNotifications.markUnread(chats.keyAt(i));
                    }
                }

                @Override
                public void onError(String errorMessage) {}
            }).execute();
        }
    }

    public static void markRead(String id) {
        SharedPreferences sharedPreferences = AppApplication.getContext().getSharedPreferences("chat_notifications", Context.MODE_PRIVATE);

        if (sharedPreferences.getInt(id, 0) != 0) {
            int unreadChats = sharedPreferences.getInt("global", 0);
            sharedPreferences.edit().remove(id).putInt("global", Math.max(unreadChats - 1, 0)).apply();

            Intent intent = new Intent();
            intent.setAction("markChatNotifications");
            AppApplication.getContext().sendBroadcast(intent);
        }
    }

    public static void markUnread(String id) {
        SharedPreferences sharedPreferences = AppApplication.getContext().getSharedPreferences("chat_notifications", Context.MODE_PRIVATE);

        if (sharedPreferences.getInt(id, 0) == 0) {
            int unreadChats = sharedPreferences.getInt("global", 0);
            sharedPreferences.edit().putInt(id, 1).putInt("global", unreadChats + 1).apply();

            Intent intent = new Intent();
            intent.setAction("markChatNotifications");
            AppApplication.getContext().sendBroadcast(intent);
        }
    }

    public static void cancelNotification(Context context, String conversationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.cancel(conversationId, 0);
    }
}
