/*
 * Reports a user to user/report with the nick and a numeric reason; it adds no parsing of its own
 * and tells the listener whether the inherited request step succeeded, passing the error message
 * on failure.
 */
package net.norderio.androidapps.data.net.user;

import net.norderio.androidapps.data.net.ApiParser;

public class ReportUserTask extends ApiParser {
    public interface ReportUserListener {
        void onSuccess();

        void onError(String error);
    }

    private final ReportUserListener listener;

    public ReportUserTask(ReportUserListener listener, String nick, int reason) {
        super("user/report", requestType.POST, true);
        this.listener = listener;
        addParam("nick", nick);
        addParam("reason", reason);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (success) {
            listener.onSuccess();
        } else {
            listener.onError(errorMessage);
        }
    }
}
