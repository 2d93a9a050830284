/*
 * Loads the reward list with RewardsListParser and shows it with the user's points. It keeps the
 * list and the user's mail so a tapped reward can open in the redeem screen.
 */
package net.norderio.androidapps.presenter;

import android.content.Intent;

import java.util.ArrayList;

import net.norderio.androidapps.data.net.rewards.RewardsListParser;
import net.norderio.androidapps.definition.Reward;
import net.norderio.androidapps.ui.activities.RedeemRewardActivity;
import net.norderio.androidapps.ui.activities.RewardsActivity;

/**
 * Presenter for the rewards view
 */

public class RewardsPresenter extends AsyncPresenter implements RewardsListParser.RewardsListListener {

    private final RewardsActivity view;
    private ArrayList<Reward> rewards;
    private String userMail;

    public RewardsPresenter(RewardsActivity view) {
        this.view = view;
    }

    @Override
    public void onRewardsLoaded(ArrayList<Reward> loadedRewards, int points, String mail) {
        rewards = loadedRewards;
        userMail = mail;
        view.showRewards(loadedRewards, points);
        task = null;
    }

    @Override
    public void onRewardsLoadFailed(String error) {
        view.showErrorText(error);
        task = null;
    }

    public void loadRewardsIfEmpty() {
        // rewards stays null until a load succeeds, so after a failed load the next call tries
        // again.
        if (rewards == null)
           loadData();
    }

    public void redeemReward(int position) {
        Intent intent = new Intent(view, RedeemRewardActivity.class);
        // position indexes the last loaded list, so a successful load must come first.
        intent.putExtra("reward", rewards.get(position));
        intent.putExtra("userMail", userMail);
        view.startActivityForResult(intent, 548);
    }

    @Override
    public void loadData() {
        cancelTask();
        task = new RewardsListParser(this);
        task.execute();
    }
}
