/*
 * Fetches every chat from the chat service and builds a map from chat id to Conversation. Each
 * top-level key of the response is a chat id, and its value is parsed with
 * Conversation.fromJsonWithId. onPostExecute passes the map to the listener or reports the error.
 */
package net.norderio.androidapps.data.net.chat;

import java.util.Iterator;

import androidx.collection.SimpleArrayMap;

import net.norderio.androidapps.data.net.ChatApiParser;
import net.norderio.androidapps.definition.Conversation;
import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONException;

public class ChatsFetchTask extends ChatApiParser {

	private final SimpleArrayMap<String, Conversation> conversations = new SimpleArrayMap<String, Conversation>();
	private final ChatsFetchTask.ChatsListener listener;

	public interface ChatsListener {
		void onChatsLoaded(SimpleArrayMap<String, Conversation> chats);
		void onError(String errorMessage);
	}

	public ChatsFetchTask(boolean pendingNotify, ChatsFetchTask.ChatsListener listener) {
		super("/chat/get_all_chats", requestType.GET);
		this.listener = listener;
		// The flag is sent as 1 or 0 rather than as true or false.
		this.addParam ("pending_notify", pendingNotify ? 1 : 0);
	}

	@Override
	protected Void doInBackground(Void... params) {
		super.doInBackground(params);
		if (this.success) {
			try {
				String chatId;
				Iterator<String> iter = this.response.keys();
				while (iter.hasNext()) {
					chatId = iter.next();
					// A value that is not a JSON object stops parsing and marks the task failed.
					// The listener then gets onError and none of the chats already mapped.
					Conversation conv = Conversation.fromJsonWithId(chatId, this.response.getJSONObject(chatId));
					this.conversations.put(chatId, conv);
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
		if (this.success)
			this.listener.onChatsLoaded(this.conversations);
		else
			this.listener.onError(this.errorMessage);
	}
}
