/*
 * Runs one of several account-change requests, chosen by the endpoint string passed as action, and
 * reports the outcome. The constructor maps the action to the single POST parameter name.
 * doInBackground extracts a date only for the account-cancellation endpoint. onPostExecute picks
 * the callback by the same endpoint comparison, so the action string drives both the request and
 * the reply.
 */
package net.norderio.androidapps.data.net.user;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONException;

public class ChangeUserParser extends ApiParser {

    // Listener and other data
    private final ChangeUserCallback listener;
    private String date;


    // Construct -----------------------------------------------------------------------------------

    public ChangeUserParser(ChangeUserCallback listener, String action, String passOrMail) {
        super(action, requestType.POST, true);

        // Init data
        this.listener = listener;

        // Only the three change endpoints get a parameter. Any other action, user/cancelaccount
        // included, is sent without the passOrMail value.
        switch (action) {
            case "user/changepassword":
                addParam("password", passOrMail);
                break;
            case "user/changemail":
                addParam("mail", passOrMail);
                break;
            case "user/changenick":
                addParam("nick", passOrMail);
                break;
        }
    }


    // AsyncTask methods ---------------------------------------------------------------------------

    @Override
    protected Void doInBackground(Void... voids) {
        super.doInBackground(voids);

        // The date is only looked for on cancellation. For the other endpoints the response body
        // is ignored.
        if (success && endpoint.equals("user/cancelaccount")) {
            try {
                if (response.has("date") && !response.isNull("date")) {
                    date = response.getString("date");
                }
            } catch (JSONException e) {
                success = false;
                CrashLogger.logException(e);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        if (success) {
            // A successful cancellation reports the date, which stays null if the response lacked
            // it.
            if (endpoint.equals("user/cancelaccount")) {
                listener.onAccountCancelled(date);
            } else {
                listener.onChanged();
            }
        } else {
            listener.onChangeError(errorMessage);
        }
    }


    // Callbacks -----------------------------------------------------------------------------------

    public interface ChangeUserCallback {
        void onChanged();
        void onChangeError(String errorMessage);
        void onAccountCancelled(String date);
    }
}
