/*
 * Sends a PUT to mark a chat as opened; it has no listener, and a null chat id cancels it.
 */
package net.norderio.androidapps.data.net.chat;

import net.norderio.androidapps.data.net.ChatApiParser;

public class OpenedMessageTask extends ChatApiParser {

	public OpenedMessageTask(String chatId) {
		super("/chat/opened_message", requestType.PUT);
		
		if (chatId == null)
			this.cancel(true);
		else
			this.addParam ("chat_id", chatId);
	}
}
