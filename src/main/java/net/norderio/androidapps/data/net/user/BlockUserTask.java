/*
 * Posts a nick to the user/block endpoint and returns the resulting block state. The constructor
 * queues the nick as a parameter. After the inherited request step sets success and response,
 * doInBackground reads new_blocked, and onPostExecute passes either that flag or the inherited
 * errorMessage to the listener.
 */
package net.norderio.androidapps.data.net.user;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONException;

public class BlockUserTask extends ApiParser {
    public interface BlockUserListener {
        void onSuccess(boolean blocked);

        void onError(String errorMessage);
    }


    private final BlockUserListener listener;
    /**
     * Stays false when the response lacks new_blocked or holds null there, so onSuccess then
     * reports false.
     */
    private boolean blocked;

    public BlockUserTask(BlockUserListener listener, String nick) {
        super("user/block", requestType.POST, true);
        this.listener = listener;
        addParam("nick", nick);
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);
        if (success) {
            try {
                if (response.has("new_blocked") && !response.isNull("new_blocked")) {
                    blocked = response.getInt("new_blocked") != 0;
                }
            } catch (JSONException e) {
                success = false;
                CrashLogger.logException(e);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            listener.onSuccess(blocked);
        } else {
            listener.onError(errorMessage);
        }
    }
}
