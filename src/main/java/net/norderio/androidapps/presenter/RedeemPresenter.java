/*
 * Redeems a reward for RedeemRewardActivity. redeem shows a progress dialog and starts
 * RewardRedeemParser, whose onRedeemed or onFailure callback closes the dialog and passes the
 * outcome to the activity. setReward must be called before redeem or openWebsite, because both
 * read the stored reward.
 */
package net.norderio.androidapps.presenter;

import android.content.Intent;
import android.net.Uri;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.net.rewards.RewardRedeemParser;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.Reward;
import net.norderio.androidapps.ui.activities.RedeemRewardActivity;
import net.norderio.androidapps.util.ProgressHelper;

public class RedeemPresenter implements RewardRedeemParser.RewardRedeemListener {
	private final RedeemRewardActivity activity;
	private Reward reward;

	public RedeemPresenter(RedeemRewardActivity activity) {
		this.activity = activity;
	}

	public void setReward(Reward reward) {
		this.reward = reward;
	}

	public void redeem() {
		ProgressHelper.showProgressDialog(activity, R.string.rewards_redeeming);
		// Only the reward id is sent; the parser reports back through this presenter's listener
		// methods.
		new RewardRedeemParser(RedeemPresenter.this, reward.getId()).execute();
		AppApplication.trackEvent("More","Rewards", "Redeem reward");
	}

	@Override
	public void onRedeemed(String points, String keyCode, ArrayList<Badge> badges, Points totalPoints) {
		ProgressHelper.dismissProgressDialog();
		activity.showRedeemResult(points, keyCode, badges, totalPoints);
	}

	@Override
	public void onFailure(String message) {
		ProgressHelper.dismissProgressDialog();
		activity.showErrorText(message);
	}

	public void openWebsite() {
		// Opens the reward's redemption URL in whichever app handles ACTION_VIEW for it.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(reward.getRedemptionUrl()));
		activity.startActivity(intent);
		AppApplication.trackEvent("More","Rewards", "Go to web");
	}
}
