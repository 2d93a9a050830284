/*
 * Asks the chat service for the participants of a chat, found either by chat id or by a user id.
 * The first key of the response becomes the chat id, and the keys of its object are the
 * participant ids. Those ids are reduced to a comma-separated list that leaves out the current
 * user. onPostExecute reports onLoaded only when a chat id is known.
 */
package net.norderio.androidapps.data.net.chat;

import java.util.Iterator;

import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.data.net.ChatApiParser;

import org.json.JSONException;

public class ChatUsersTask extends ChatApiParser {

	private final ChatUsersTask.Listener listener;
	private String chatId;
	private String userIds;

	/**
	 * Starts with no chat id, so if the response names no chat the listener gets onError.
	 */
	public ChatUsersTask(int userId, ChatUsersTask.Listener listener) {
		super("/chat/get_chat_users", requestType.GET);
		this.listener = listener;
		this.chatId = null;
		this.addParam ("user_id", userId);
	}

	@Override
	protected Void doInBackground(Void... params) {
		super.doInBackground(params);
		if (this.success) {
			StringBuilder sb = new StringBuilder();
			try {
				Iterator<String> chatIds = this.response.keys();
				if (chatIds.hasNext()) {
					this.chatId = chatIds.next();

					// collect every participant except the current user, comma separated
					Iterator<String> participantIds = this.response.getJSONObject(this.chatId).keys();
					String myUserId = Integer.toString(UserSession.getUserId());
					String id;
					while (participantIds.hasNext()) {
						id = participantIds.next();
						// Example: participants 12, 34 and 56 with current user 34 give "12,56,",
						// and the trailing comma is removed below.
						if (!id.equals(myUserId)) sb.append(id).append(",");
					}
					if (sb.length() > 0)
						sb.deleteCharAt(sb.length()-1);
				}

			} catch (JSONException ex) {
				// userIds is still set from whatever was collected, but onError is reported
				// because success is false.
				this.success = false;
			}
			this.userIds = sb.toString();
		}
		return null;
	}
	
	/**
	 * With a known chat id the listener can succeed even when the response lists no chat, and
	 * userIds is then empty.
	 */
	public ChatUsersTask(String chatId, ChatUsersTask.Listener listener) {
		super("/chat/get_chat_users", requestType.GET);
		this.listener = listener;
		this.chatId = chatId;
		this.addParam ("chat_id", chatId);
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if (this.success && this.chatId != null)
			this.listener.onLoaded(this.chatId, this.userIds);
		else
			this.listener.onError(this.errorMessage);
	}

	public interface Listener {
		void onLoaded(String chatId, String userIds);
		void onError(String errorMessage);
	}
}
