/*
 * Loads the user's points total and the history of point entries. After the base request,
 * doInBackground reads the total and converts each log object with PointsEntry.fromJson.
 * onPostExecute passes both to the callback or reports the error message.
 */
package net.norderio.androidapps.data.net.user;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.PointsEntry;
import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONArray;
import org.json.JSONException;

public class PointsLogParser extends ApiParser {

    // Listener and objects
    private final PointsLogCallback listener;
    private final ArrayList<PointsEntry> log;

    // Vars
    private int userPoints;


    // Construct -----------------------------------------------------------------------------------

    public PointsLogParser(PointsLogCallback listener) {
        super("user/pointslog", requestType.GET, true);

        // Init data
        this.listener = listener;
        log = new ArrayList<>();
    }


    // AsyncTask methods ---------------------------------------------------------------------------

    @Override
    protected Void doInBackground(Void... voids) {
        super.doInBackground(voids);

        if (success) {
            try {
                // user_points is required and read first. Without it the call fails before the log
                // is looked at.
                userPoints = response.getInt("user_points");

                // A missing or null user_log is allowed and gives an empty log. A malformed entry
                // inside it fails the whole call.
                if (response.has("user_log") && !response.isNull("user_log")) {
                    JSONArray pointsArray = response.getJSONArray("user_log");
                    for (int x = 0; x < pointsArray.length(); x++) {
                        log.add(PointsEntry.fromJson(pointsArray.getJSONObject(x)));
                    }
                }

            } catch (JSONException e) {
                CrashLogger.logException(e);
                success = false;
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        if (success) {
            listener.onPointsLog(userPoints, log);
        } else {
            listener.onPointsLogError(errorMessage);
        }
    }


    // Callbacks -----------------------------------------------------------------------------------

    public interface PointsLogCallback {
        void onPointsLog(int userPoints, ArrayList<PointsEntry> log);
        void onPointsLogError(String errorMessage);
    }
}
