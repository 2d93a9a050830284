/*
 * Moves a saved post between folders by POSTing its id with the source and target folder ids to
 * saved/movepost, then reports success or the error message to the listener.
 */
package net.norderio.androidapps.data.net.saved;

import net.norderio.androidapps.data.net.ApiParser;

public class MovePostParser extends ApiParser {

    private final MovePostListener listener;

    public MovePostParser(MovePostListener listener, int postId, int fromFolder, int toFolder) {
        super("saved/movepost", requestType.POST, true);
        this.listener = listener;

        addParam("post_id", postId);
        addParam("from_folder", fromFolder);
        addParam("to_folder", toFolder);
    }

    @Override
    protected void onPostExecute(Void result) {
        if (success) {
            // The folder ids are not kept, so onPostMoved carries no arguments and callers must
            // track what they moved.
            listener.onPostMoved();
        } else {
            listener.onPostMoveFailed(errorMessage);
        }
    }

    public interface MovePostListener {
        void onPostMoved();

        void onPostMoveFailed(String message);
    }
}
