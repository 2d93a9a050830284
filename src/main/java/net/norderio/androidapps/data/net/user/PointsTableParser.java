/*
 * Fetches the points table as a list of Points objects, together with the user's own points, and
 * passes both to a callback. doInBackground parses the array before the total. onPostExecute
 * reports the result or the error message.
 */
package net.norderio.androidapps.data.net.user;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONArray;
import org.json.JSONException;

public class PointsTableParser extends ApiParser {

    // Listener and objects
    private final PointsTableCallback listener;
    private final ArrayList<Points> points;

    // Vars
    private int userPoints;


    // Construct -----------------------------------------------------------------------------------

    public PointsTableParser(PointsTableCallback listener) {
        super("user/pointstable", requestType.POST, true);

        // Init data
        this.listener = listener;
        points = new ArrayList<>();
    }


    // AsyncTask methods ---------------------------------------------------------------------------

    @Override
    protected Void doInBackground(Void... voids) {
        super.doInBackground(voids);

        if (success) {
            try {
                // Both points and user_points are required. A missing key throws and sets success
                // false, even after some rows were already added to points.
                JSONArray pointsArray = response.getJSONArray("points");
                for (int x = 0; x < pointsArray.length(); x++) {
                    points.add(Points.fromJson(pointsArray.getJSONObject(x)));
                }

                userPoints = response.getInt("user_points");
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
            listener.onPointsTable(points, userPoints);
        } else {
            listener.onPointsTableError(errorMessage);
        }
    }


    // Callbacks -----------------------------------------------------------------------------------

    public interface PointsTableCallback {
        void onPointsTable(ArrayList<Points> points, int userPoints);
        void onPointsTableError(String errorMessage);
    }
}
