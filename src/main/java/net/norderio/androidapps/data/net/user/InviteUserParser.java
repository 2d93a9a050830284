/*
 * Sends an invitation to one email address and reports success or the base error message. Nothing
 * is read from the response; the base success flag alone decides the callback.
 */
package net.norderio.androidapps.data.net.user;

import net.norderio.androidapps.data.net.ApiParser;

public class InviteUserParser extends ApiParser {

    // Listener
    private final InviteUserCallback listener;


    // Construct -----------------------------------------------------------------------------------

    public InviteUserParser(InviteUserCallback listener, String email) {
        super("user/invite", requestType.POST, true);

        // Init data
        this.listener = listener;

        // The address is sent as given under the mail parameter, with no format check here.
        addParam("mail", email);
    }


    // AsyncTask methods ---------------------------------------------------------------------------

    @Override
    protected void onPostExecute(Void unused) {
        if (success) {
            listener.onInvited();
        } else {
            listener.onInviteError(errorMessage);
        }
    }


    // Callbacks -----------------------------------------------------------------------------------

    public interface InviteUserCallback {
        void onInvited();
        void onInviteError(String errorMessage);
    }
}
