/*
 * Sends a new chat message with a PUT that carries the sender and recipient names and, when given,
 * their images.
 */
package net.norderio.androidapps.data.net.chat;

import net.norderio.androidapps.data.net.ChatApiParser;

public class SendMessageTask extends ChatApiParser {

	private final Listener listener;

	public SendMessageTask(String chatId, String message, String senderName, String destinataryName, String senderImage, String destinataryImage, Listener listener) {
		super("/chat/new_message", requestType.PUT);
		this.listener = listener;
		
		this.addParam ("chat_id", chatId);
		this.addParam ("msg", message);
		this.addParam ("sender_name", senderName);
		this.addParam ("destinatary_name", destinataryName);
		// Image parameters are left out entirely when null.
		if (senderImage != null)
			this.addParam ("sender_img", senderImage);
		if (destinataryImage != null)
			this.addParam ("destinatary_img", destinataryImage);
	}

	@Override
	protected void onPostExecute(Void result) {
		// Success produces no callback; the listener hears only about errors.
		if (!this.success)
			this.listener.onError(this.errorMessage);
	}

	public interface Listener {
		void onError(String errorMessage);
	}
}
