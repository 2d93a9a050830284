/*
 * Deletes a chat through the chat service with a PUT and reports either the deleted chat id or the
 * error message to the listener.
 */
package net.norderio.androidapps.data.net.chat;

import net.norderio.androidapps.data.net.ChatApiParser;

public class DeleteChatTask extends ChatApiParser {

	private final DeleteChatTask.Listener listener;
	private final String chatId;

	public DeleteChatTask(DeleteChatTask.Listener listener, String chatId) {
		super("/chat/delete_chat", requestType.PUT);
		this.listener = listener;
		this.chatId = chatId;
		// A null chat id cancels the task instead of sending a request without "chat_id".
		if (chatId == null)
			this.cancel(true);
		else
			this.addParam ("chat_id", chatId);
	}

	@Override
	protected void onPostExecute(Void result) {
		if (this.success)
			this.listener.onDeleted(this.chatId);
		else
			this.listener.onError(this.errorMessage);
	}

	public interface Listener {
		void onDeleted(String chatId);
		void onError(String errorMessage);
	}
}
