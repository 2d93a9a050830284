/*
 * Parses a poll's name, description and options from JSON, and tracks whether the user has
 * answered it. fromJson returns null when there are no options, skips options that fail to parse,
 * and then requires the name and description. The copy constructor and setOptions both copy into
 * the poll's own list, so replacing options never swaps the list object.
 */
package net.norderio.androidapps.definition;

import java.util.ArrayList;

import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Poll {

    private String name;
    private String description;
    private final ArrayList<PollOption> options;
    private Boolean answered = false;

    public Poll() {
        this.options = new ArrayList<>();
    }

    /**
     * Copies the list but not the PollOption objects inside it, so marking an option as voted in
     * the copy also changes the original's option.
     */
    public Poll(Poll poll) {

        this.name = poll.getName();
        this.description = poll.getDescription();
        this.options = new ArrayList<>(poll.getOptions());
        this.answered = poll.isAnswered();
    }

    public static Poll fromJson(JSONObject pollJson) throws JSONException {

        Poll poll = new Poll();

        // A missing, null or empty "options" array yields null instead of a poll with no choices.
        if (pollJson.has("options") && !pollJson.isNull("options")) {
            JSONArray optionsJson = pollJson.getJSONArray("options");
            if (optionsJson.length() == 0)
                return null;

            ArrayList<PollOption> options = new ArrayList<>();
            for (int i = 0; i < optionsJson.length(); i++) {
                // A malformed option is logged through CrashLogger and dropped, so the poll can
                // hold fewer options than the JSON array has.
                try {
                    options.add(PollOption.fromJson(optionsJson.getJSONObject(i)));
                } catch (JSONException ex) {
                    CrashLogger.logException(ex);
                }
            }

            poll.setOptions(options);

            // Name and description are read only after the options, and a missing one throws
            // JSONException even though the options parsed.
            poll.setName(pollJson.getString("name"));
            poll.setDescription(pollJson.getString("description"));

            return poll;
        }

        return null;
    }

    public String getName() {

        return this.name;
    }

    public ArrayList<PollOption> getOptions() {

        return this.options;
    }

    public boolean isAnswered() {

        return this.answered;
    }

    public void setName(String name) {

        this.name = name;
    }

    public void setDescription(String description) {

        this.description = description;
    }

    /**
     * Clears and refills the final list instead of assigning, so the poll keeps its own list
     * object.
     */
    public void setOptions(ArrayList<PollOption> options) {

        this.options.clear();
        this.options.addAll(options);
    }

    public void setAnswered(boolean answered) {

        this.answered = answered;
    }

    public String getDescription() {

        return description;
    }
}
