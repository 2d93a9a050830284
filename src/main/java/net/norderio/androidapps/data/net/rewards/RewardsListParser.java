/*
 * Loads the reward catalogue from rewards/list with a GET and builds a Reward for each entry of
 * the required rewards array. It also reads the optional user_points and user_mail values. The
 * listener then gets the list and both values, or the error message if the request or the parsing
 * failed.
 */
package net.norderio.androidapps.data.net.rewards;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Reward;
import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONArray;
import org.json.JSONException;

public class RewardsListParser extends ApiParser {

    private final RewardsListListener listener;
    private final ArrayList<Reward> rewards = new ArrayList<>();
    /**
     * -1 marks points the server did not send; it stays -1 when user_points is absent or null.
     */
    private int userPoints = -1;
    /**
     * Stays an empty string, not null, when user_mail is missing or null.
     */
    private String userMail = "";

    public RewardsListParser(RewardsListListener listener) {
        super("rewards/list", requestType.GET, true);
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);

        if (success) {
            try {

                // rewards is required: without it, getJSONArray throws and the call fails even if
                // the request itself succeeded.
                JSONArray jsonRewards = response.getJSONArray("rewards");
                for (int i = 0; i < jsonRewards.length(); i++) {
                    rewards.add(Reward.fromJson(jsonRewards.getJSONObject(i)));
                }

                if (response.has("user_points") && !response.isNull("user_points")) {
                    userPoints = response.getInt("user_points");
                }

                if (response.has("user_mail") && !response.isNull("user_mail")) {
                    userMail = response.getString("user_mail");
                }

            } catch (JSONException e) {
                // Rewards added before the failure stay in the list, but the listener never sees
                // them because only onRewardsLoadFailed is called.
                success = false;
                CrashLogger.logException(e);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (success) {
            listener.onRewardsLoaded(rewards, userPoints, userMail);
        } else {
            listener.onRewardsLoadFailed(errorMessage);
        }
    }

    public interface RewardsListListener {
        void onRewardsLoaded(ArrayList<Reward> rewards, int userPoints, String userMail);

        void onRewardsLoadFailed(String message);
    }
}
