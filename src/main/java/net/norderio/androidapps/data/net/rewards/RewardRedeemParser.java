/*
 * Redeems a reward by POSTing its id to rewards/redeem and reads a required msg and an optional
 * coupon from the response. The listener then receives these along with the badges and points from
 * the base class's getBadges and getPoints, or the error message on failure.
 */
package net.norderio.androidapps.data.net.rewards;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.util.CrashLogger;

import org.json.JSONException;

public class RewardRedeemParser extends ApiParser {

    private final RewardRedeemListener listener;
    private String message, coupon;

    public RewardRedeemParser(RewardRedeemListener listener, int rewardId) {
        super("rewards/redeem", requestType.POST, true);
        this.listener = listener;

        addParam("reward_id", rewardId);
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);

        if (success) {
            try {

                // msg is required: if it is absent, getString throws JSONException, which turns
                // the whole call into a failure even though the request itself succeeded.
                message = response.getString("msg");

                // coupon stays null when it is absent or JSON null, so onRedeemed may receive a
                // null coupon alongside a valid message.
                if (response.has("coupon") && !response.isNull("coupon")) {
                    coupon = response.getString("coupon");
                }

            } catch (JSONException e) {
                success = false;
                CrashLogger.logException(e);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (success) {
            listener.onRedeemed(coupon, message, getBadges(), getPoints());
        } else {
            listener.onFailure(errorMessage);
        }
    }

    public interface RewardRedeemListener {
        void onRedeemed(String coupon, String message, ArrayList<Badge> badges, Points points);

        void onFailure(String message);
    }
}
