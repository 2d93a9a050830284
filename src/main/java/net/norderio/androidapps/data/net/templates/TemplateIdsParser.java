/*
 * Fetches the template picture ids of one type from the API and hands them to a callback on the
 * main thread. The constructor queues the type parameter. After the base request, doInBackground
 * copies the integer array from the response into templateIds, and onPostExecute picks one of two
 * callbacks. A parse error clears the shared success flag, so it ends in the same branch as a
 * failed request.
 */
package net.norderio.androidapps.data.net.templates;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONArray;
import org.json.JSONException;

public class TemplateIdsParser extends ApiParser {

    // Templates ids and listener
    private final ArrayList<Integer> templateIds;
    private final TemplateIdsCallback listener;


    // Construct -----------------------------------------------------------------------------------

    public TemplateIdsParser(TemplateIdsCallback listener, int templateType) {
        super("/templating/getpictures", requestType.GET, false);

        // Init data
        templateIds = new ArrayList<>();
        this.listener = listener;

        addParam("type", templateType);
    }


    // AsyncTask methods ---------------------------------------------------------------------------

    @Override
    protected Void doInBackground(Void... voids) {
        super.doInBackground(voids);

        // Parsing only runs when the base request succeeded. A missing or null templates key is
        // allowed and leaves the list empty.
        if (success) {
            try {
                if (response.has("templates") && !response.isNull("templates")) {
                    JSONArray templates = response.getJSONArray("templates");
                    for (int x = 0; x < templates.length(); x++) {
                        templateIds.add(templates.getInt(x));
                    }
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
        // Failure and an empty list both end in onTemplatesEmpty, so onTemplatesLoaded always
        // receives at least one id.
        if (success && !templateIds.isEmpty()) {
            listener.onTemplatesLoaded(templateIds);
        } else {
            listener.onTemplatesEmpty();
        }
    }


    // Callbacks -----------------------------------------------------------------------------------

    public interface TemplateIdsCallback {
        void onTemplatesLoaded(ArrayList<Integer> templateIds);
        void onTemplatesEmpty();
    }
}
