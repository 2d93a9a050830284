/*
 * Loads what the profile edit screen needs: the user's profile, an optional set of exactly three
 * experiences with names and images, and the topic list with the user's choices marked.
 * doInBackground fills these fields in that order after the base request. onPostExecute passes
 * them to the callback, where topics, experienceNames and experienceImages may each be null when
 * the response did not supply them. Any parse error fails the call with a fixed message that is
 * also logged.
 */
package net.norderio.androidapps.data.net.user;

import android.util.Log;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.ImageInfo;
import net.norderio.androidapps.definition.Topic;
import net.norderio.androidapps.definition.UserProfile;
import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserEditParser extends ApiParser {

    // Listener and objects
    private final UserEditCallback listener;
    private UserProfile profile;
    private ArrayList<Topic> topics;
    private ImageInfo[] experienceImages;
    private String[] experienceNames;


    // Construct -----------------------------------------------------------------------------------

    public UserEditParser(UserEditCallback listener) {
        super("user/edit/", requestType.GET, true);

        // Init data
        this.listener = listener;
        profile = null;
    }


    // AsyncTask methods ---------------------------------------------------------------------------

    @Override
    protected Void doInBackground(Void... voids) {
        super.doInBackground(voids);

        if (success) {
            try {
                // The profile is required, and a missing key fails the call before experiences or
                // topics are read.
                profile = UserProfile.fromJson(response.getJSONObject("profile"));

                // Experiences
                if (response.has("experiences") && !response.isNull("experiences")) {
                    JSONArray experiences = response.getJSONArray("experiences");
                    // Experiences are used only when exactly three are sent. Any other count
                    // leaves both arrays null rather than partly filled.
                    if (experiences.length() == 3) {
                        experienceNames = new String[3];
                        experienceImages = new ImageInfo[3];

                        // Names and images share indexes, so experienceNames[i] and
                        // experienceImages[i] describe the same entry, in server order.
                        experienceNames[0] = experiences.getJSONObject(0).getString("name");
                        experienceNames[1] = experiences.getJSONObject(1).getString("name");
                        experienceNames[2] = experiences.getJSONObject(2).getString("name");

                        experienceImages[0] = ImageInfo.fromJson(experiences.getJSONObject(0).getJSONObject("image"));
                        experienceImages[1] = ImageInfo.fromJson(experiences.getJSONObject(1).getJSONObject("image"));
                        experienceImages[2] = ImageInfo.fromJson(experiences.getJSONObject(2).getJSONObject("image"));
                    }
                }

                // Topics
                if (response.has("topics") && !response.isNull("topics")) {
                    JSONArray topicsArray = response.getJSONArray("topics");
                    // An empty topics array leaves topics null instead of an empty list.
                    // Selections are applied only when at least one topic exists.
                    if (topicsArray.length() > 0) {
                        topics = new ArrayList<>();
                        for (int x = 0; x < topicsArray.length(); x++) {
                            JSONObject topicObject = topicsArray.getJSONObject(x);
                            topics.add(new Topic(topicObject.getString("topic"), topicObject.getString("name")));
                        }

                        // Mark selected topics
                        if (response.has("selected_topics") && !response.isNull("selected_topics")) {
                            JSONArray selectedTopics = response.getJSONArray("selected_topics");
                            for (int x = 0; x < selectedTopics.length(); x++) {
                                // Each selected key is compared with every topic's getKey. For
                                // example, selected ["a","c"] with topics a, b and c marks a and
                                // c. Keys that match no topic are ignored, and a duplicate only
                                // sets the same flag again.
                                for (Topic topic : topics) {
                                    if (topic.getKey().equals(selectedTopics.getString(x)))
                                        topic.setSelected(true);
                                }
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                success = false;
                // A fixed message replaces the base one, so callers and the crash log see which
                // endpoint failed to parse.
                errorMessage = "Error parsing user/edit";
                CrashLogger.logMessage(Log.ERROR, errorMessage);
                CrashLogger.logException(e);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        // Checks success as well as the profile, because the profile is parsed first and stays set
        // if a later step fails.
        if (success && profile != null) {
            listener.onUserEdit(profile, topics, experienceNames, experienceImages);
        } else {
            listener.onEditError(errorMessage);
        }
    }


    // Callbacks -----------------------------------------------------------------------------------

    public interface UserEditCallback {
        void onUserEdit(UserProfile profile, ArrayList<Topic> topics, String[] experienceNames, ImageInfo[] experienceImages);
        void onEditError(String errorMessage);
    }
}
