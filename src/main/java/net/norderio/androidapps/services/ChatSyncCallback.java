package net.norderio.androidapps.services;

import net.norderio.androidapps.data.net.chat.ChatSyncRequest;

class ChatSyncCallback implements ChatSyncRequest.ChatSyncListener {
    final ChatSyncThread thread;

    ChatSyncCallback(ChatSyncThread chatSyncThread) {
        this.thread = chatSyncThread;
    }

    /**
     * Only a successful sync cancels the periodic job. The latch is counted down either way, so
     * onRunJob stops waiting.
     */
    public void onSyncComplete(boolean success) {
        if (success) {
            ChatService.cancelChatSync();
        }
        this.thread.latch.countDown();
    }
}
