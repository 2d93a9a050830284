/*
 * Thread that only starts a PingTask whose callback counts down the latch held here, which it
 * shares with the chat job.
 */
package net.norderio.androidapps.services;

import java.util.concurrent.CountDownLatch;

import net.norderio.androidapps.data.net.chat.PingTask;

class ChatSyncThread extends Thread {
    final CountDownLatch latch;

    ChatSyncThread(ChatService chatService, CountDownLatch latch) {
        this.latch = latch;
    }

    public void run() {
        new PingTask(new ChatSyncCallback(this)).execute(new Void[0]);
    }
}
