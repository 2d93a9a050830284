/*
 * Tracks which onboarding profile steps are still pending. fromJson reads two optional integer
 * flags, each defaulting to false. onNickSaved and onLevelSaved then clear them one at a time.
 */
package net.norderio.androidapps.definition;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileRequirements {

    private boolean mustCompleteNick;
    private boolean mustCompleteKnowledge;

    public static ProfileRequirements fromJson(JSONObject js) throws JSONException {
        boolean mustCompleteNick = false;
        if (js.has("must_complete_nick") && !js.isNull("must_complete_nick")) {
            mustCompleteNick = js.getInt("must_complete_nick") != 0;
        }
        boolean mustCompleteKnowledge = false;
        if (js.has("must_complete_knowledge") && !js.isNull("must_complete_knowledge")) {
            mustCompleteKnowledge = js.getInt("must_complete_knowledge") != 0;
        }
        return new ProfileRequirements(mustCompleteNick, mustCompleteKnowledge);
    }

    public ProfileRequirements (boolean mustCompleteNick, boolean mustCompleteKnowledge){
        this.mustCompleteNick = mustCompleteNick;
        this.mustCompleteKnowledge = mustCompleteKnowledge;
    }

    public boolean isNickStepEnabled() {
        return mustCompleteNick;
    }

    public void onLevelSaved(){
        this.mustCompleteKnowledge = false;
    }

    public void onNickSaved(){
        this.mustCompleteNick = false;
    }

    public boolean isIncomplete (){
        // Stays true until both flags are cleared. For example, after only onNickSaved it still
        // returns true while the knowledge flag is set.
        return this.mustCompleteNick || this.mustCompleteKnowledge;
    }
}
