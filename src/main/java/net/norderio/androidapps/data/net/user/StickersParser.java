/*
 * Fetches the available stickers and the user's points total. doInBackground reads the pages array
 * into Ticket objects and then the total; both keys are optional. onPostExecute reports the
 * stickers or a single no-stickers outcome.
 */
package net.norderio.androidapps.data.net.user;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Ticket;

import org.json.JSONArray;
import org.json.JSONException;

public class StickersParser extends ApiParser {

    // Listener and objects
    private final StickersCallback listener;
    private final ArrayList<Ticket> stickers;

    // Vars
    private int userPoints;


    // Construct -----------------------------------------------------------------------------------

    public StickersParser(StickersCallback listener) {
        super("user/getstickers/", requestType.GET, true);

        // Init data
        this.listener = listener;
        stickers = new ArrayList<>();
        // -1 marks that the response carried no user_points, and onStickers receives it unchanged
        // in that case.
        userPoints = -1;
    }


    // AsyncTask methods ---------------------------------------------------------------------------

    @Override
    protected Void doInBackground(Void... voids) {
        super.doInBackground(voids);

        if (success) {
            try {
                if (response.has("pages") && !response.isNull("pages")) {
                    JSONArray pages = response.getJSONArray("pages");
                    for (int x = 0; x < pages.length(); x++) {
                        stickers.add(Ticket.fromJson(pages.getJSONObject(x)));
                    }
                }

                if (response.has("user_points") && !response.isNull("user_points")) {
                    userPoints = response.getInt("user_points");
                }
            } catch (JSONException e) {
                // The parse error is not logged here. It just makes the call end in onNoStickers.
                success = false;
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        // Failure and an empty list both lead to onNoStickers, so onStickers always gets at least
        // one sticker.
        if (success && !stickers.isEmpty()) {
            listener.onStickers(stickers, userPoints);
        } else {
            listener.onNoStickers();
        }
    }


    // Callbacks -----------------------------------------------------------------------------------

    public interface StickersCallback {
        void onStickers(ArrayList<Ticket> stickers, int userPoints);
        void onNoStickers();
    }
}
