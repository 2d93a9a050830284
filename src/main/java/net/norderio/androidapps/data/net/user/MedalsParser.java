/*
 * Loads the medal ids a user has earned, with the user identified by nick, together with that
 * user's profile. After the base request, doInBackground fills the medals list and then parses the
 * profile. onPostExecute hands both to the callback or reports the error message.
 */
package net.norderio.androidapps.data.net.user;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.UserProfile;
import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONArray;
import org.json.JSONException;

public class MedalsParser extends ApiParser {

    // Listener and objects
    private final MedalsCallback listener;
    private final ArrayList<Integer> medals;
    private UserProfile profile;


    // Construct -----------------------------------------------------------------------------------

    public MedalsParser(MedalsCallback listener, String userNick) {
        super("user/medals", requestType.GET, true);

        // Init data
        this.listener = listener;
        medals = new ArrayList<>();

        addParam("nick", userNick);
    }


    // AsyncTask methods ---------------------------------------------------------------------------

    @Override
    protected Void doInBackground(Void... voids) {
        super.doInBackground(voids);

        if (success) {
            try {
                // Both medals and profile are required. If either key is missing, the JSON
                // exception marks the whole call as failed, even if some ids were already added.
                JSONArray medalsArray = response.getJSONArray("medals");
                for (int x = 0; x < medalsArray.length(); x++) {
                    Object medalId = medalsArray.get(x);
                    // An id may come as a JSON number or as a numeric string; for example, 7 and
                    // "7" both become 7. Values of any other type, such as null or a decimal, are
                    // skipped without error.
                    if (medalId instanceof Integer) {
                        medals.add((Integer) medalId);
                    } else if ( medalId instanceof String) {
                        medals.add(Integer.parseInt((String) medalId));
                    }
                }

                profile = UserProfile.fromJson(response.getJSONObject("profile"));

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
            listener.onMedals(medals, profile);
        } else {
            listener.onMedalsError(errorMessage);
        }
    }


    // Callbacks -----------------------------------------------------------------------------------

    public interface MedalsCallback {
        void onMedals(ArrayList<Integer> medals, UserProfile profile);
        void onMedalsError(String errorMessage);
    }
}
