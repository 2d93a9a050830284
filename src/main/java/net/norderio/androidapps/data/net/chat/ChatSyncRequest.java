package net.norderio.androidapps.data.net.chat;

import net.norderio.androidapps.data.net.ApiParser;

/**
 * Asks the server to notify the user's pending chats; the listener hears whether the call went well.
 */
public class ChatSyncRequest extends ApiParser {

	private final ChatSyncListener listener;

	public ChatSyncRequest(ChatSyncListener listener) {
		super("chat/notify", requestType.POST, true);
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(Void result) {
		this.listener.onSyncComplete(this.success);
	}

	public interface ChatSyncListener {
		void onSyncComplete(boolean success);
	}
}
