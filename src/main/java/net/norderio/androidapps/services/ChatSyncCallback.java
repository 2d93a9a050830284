/*
 * Ping listener for the chat job, where a successful ping cancels the periodic sync and every
 * result counts down the owning thread's latch once.
 */
package net.norderio.androidapps.services;

import net.norderio.androidapps.data.net.chat.PingTask;

class ChatSyncCallback implements PingTask.Listener {
    final ChatSyncThread thread;

    ChatSyncCallback(ChatSyncThread chatSyncThread) {
        this.thread = chatSyncThread;
    }

    public void onPingResult(boolean success) {
        if (success) {
            ChatService.cancelChatSync();
        }
        this.thread.latch.countDown();
    }
}
