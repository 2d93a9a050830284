/*
 * Loads draws with a GET to draws/get and splits them into the current contest, the future and
 * previous contests, the user's points and the user's mail. doInBackground fills these fields from
 * the reply. onPostExecute then passes them to onDrawsLoaded, or passes the error message to
 * onError.
 */
package net.norderio.androidapps.data.net.draws;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Contest;
import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONArray;
import org.json.JSONException;

public class DrawsLoader extends ApiParser {

    private final DrawsListener listener;
    /**
     * Null when the reply has no current draw or its value is null.
     */
    private Contest current;
    /**
     * Filled in the reply's order. The list is final and never cleared.
     */
    private final ArrayList<Contest> future = new ArrayList<>();
    private final ArrayList<Contest> previous = new ArrayList<>();
    private int userPoints;
    private String userMail;

    public interface DrawsListener {

        public void onDrawsLoaded(Contest current, ArrayList<Contest> future, ArrayList<Contest>
                previous, int userPoints, String userMail);

        public void onError(String mesg);
    }

    public DrawsLoader(DrawsListener listener) {

        super("draws/get", requestType.GET, true);
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);
        if (success) {
            try {
                if (response.has("current") && !response.isNull("current"))
                    current = Contest.fromJson(response.getJSONObject("current"));

                // Unlike the other keys, "future" and "previous" are required. A missing array
                // throws and fails the whole load, and contests already added stay in the lists.
                JSONArray array = response.getJSONArray("future");
                for (int w = 0; w < array.length(); w++) {
                    future.add(Contest.fromJson(array.getJSONObject(w)));
                }

                array = response.getJSONArray("previous");
                for (int w = 0; w < array.length(); w++) {
                    previous.add(Contest.fromJson(array.getJSONObject(w)));
                }

                if (response.has("user_points") && !response.isNull("user_points")) {
                    userPoints = response.getInt("user_points");
                } else {
                    // A missing or null "user_points" value is reported as 0 points.
                    userPoints = 0;
                }

                if (response.has("user_mail") && !response.isNull("user_mail")) {
                    // userMail stays null when the reply has no mail.
                    userMail = response.getString("user_mail");
                }
            } catch (JSONException e) {
                // This catch sets no message of its own, so onError receives errorMessage as the
                // base parser left it.
                success = false;
                CrashLogger.logException(e);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        if (success) {
            listener.onDrawsLoaded(current, future, previous, userPoints, userMail);
        } else {
            listener.onError(errorMessage);
        }
    }
}
