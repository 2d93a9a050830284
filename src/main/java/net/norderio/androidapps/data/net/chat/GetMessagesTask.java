/*
 * Loads the messages of one conversation from the chat service. The conversation's id is the
 * request parameter, and the conversation itself is passed to ChatMessage.fromJson for each item
 * of the "msgs" array. onPostExecute passes the resulting list to the listener or reports the
 * error.
 */
package net.norderio.androidapps.data.net.chat;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ChatApiParser;
import net.norderio.androidapps.definition.ChatMessage;
import net.norderio.androidapps.definition.Conversation;
import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONArray;
import org.json.JSONException;

public class GetMessagesTask extends ChatApiParser {

	private final ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
	private final Conversation conversation;
	private final GetMessagesTask.Listener listener;
	
	public interface Listener {
		void onLoaded(ArrayList<ChatMessage> messages);
		void onError(String errorMessage);
	}

	public GetMessagesTask(Conversation conv, GetMessagesTask.Listener listener) {
		super("/chat/get_messages", requestType.GET);
		this.conversation = conv;
		this.listener = listener;
		// conv must not be null; a null id cancels the task rather than requesting messages
		// without a chat.
		if (conv.getId() == null)
			this.cancel(true);
		else
			this.addParam ("chat_id", conv.getId());
	}

	@Override
	protected Void doInBackground(Void... params) {
		super.doInBackground(params);
		if (this.success) {
			try {
				JSONArray json = this.response.getJSONArray("msgs");
				ChatMessage newMessage;
				for (int i = 0; i < json.length(); i++) {
					newMessage = ChatMessage.fromJson(json.getJSONObject(i), this.conversation);
					// Items for which fromJson returns null are skipped rather than failing the
					// whole load.
					if (newMessage != null) {
						this.messages.add(newMessage);
					}
				}

			} catch (JSONException ex) {
				this.success = false;
				CrashLogger.logException(ex);
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (this.success) {
			this.listener.onLoaded(this.messages);
		} else {
			this.listener.onError(this.errorMessage);
		}
	}
}
