/*
 * Deletes a post by id with a POST request; on success the callback is asked to remove the post
 * from the app index, otherwise it gets the base parser's error message.
 */
package net.norderio.androidapps.data.net.content;

import net.norderio.androidapps.data.net.ApiParser;

public class DeletePost extends ApiParser {

	private final DeletePostCallback callback;

	public interface DeletePostCallback {
		void onFetchError(String error);
		void removeFromAppIndex();
	}

	public DeletePost(DeletePostCallback callback, int postId) {
		super("content/delete", requestType.POST, true);
		this.callback = callback;
		addParam("post_id", postId);
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		if (success) {
			callback.removeFromAppIndex();
		} else {
			callback.onFetchError(errorMessage);
		}
	}
}
