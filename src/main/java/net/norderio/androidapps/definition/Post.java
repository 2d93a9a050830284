/*
 * Extends the post parsing of Post2 with a list of steps taken from the parts array.
 * populateFromJson fills the inherited fields first and then builds the steps. Each step is
 * numbered by its position starting at 1, and only steps with a non-empty description are kept.
 */
package net.norderio.androidapps.definition;

import java.util.ArrayList;

import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Post extends Post2 {
    private ArrayList<Step> steps;

    public static Post fromJson(JSONObject json) throws JSONException {
        Post post = new Post();
        return Post.populateFromJson(json, post);
    }

    public ArrayList<Step> getSteps() {
        return steps;
    }

    public void setSteps(ArrayList<Step> steps) {
        this.steps = steps;
    }

    /**
     * Fills and returns the given instance, which fromJson creates fresh; a missing or null parts
     * array yields an empty step list, not null.
     */
    public static Post populateFromJson(JSONObject json, Post post) throws JSONException {
        Post2.populateFromJson(json, post);
        ArrayList<Step> steps = new ArrayList<>();
        Step step;
        if (json.has("parts") && !json.isNull("parts")) {
            JSONArray jsonSteps = json.getJSONArray("parts");
            for (int i = 0; i < jsonSteps.length(); i++) {
                try {
                    // Numbers come from the array index, so with parts [broken, valid] the kept
                    // step is numbered 2, not 1, and skipped empty steps leave gaps too.
                    step = Step.fromJson(jsonSteps.getJSONObject(i), i + 1);
                    if (step.getDescription() != null && !step.getDescription().isEmpty()) {
                        steps.add(step);
                    }
                } catch (JSONException e) {
                    // if a part is broken we don't want the whole post to be broken
                    CrashLogger.logException(e);
                }
            }
        }
        post.setSteps(steps);
        return post;
    }
}
