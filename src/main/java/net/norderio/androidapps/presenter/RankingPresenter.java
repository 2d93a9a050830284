package net.norderio.androidapps.presenter;

import android.content.Intent;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.data.net.RankingParser;
import net.norderio.androidapps.definition.RankingEntry;
import net.norderio.androidapps.definition.User;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.UserActivity;
import net.norderio.androidapps.ui.fragments.RankingFragment;

/**
 * Presenter to manage the ranking tab fragments.
 * Loads the data received from the API and sends it to the matching view.
 */
public class RankingPresenter extends AsyncPresenter implements RankingParser.Listener {
    /**
     * Fragment that shows usernames
     */
    private RankingFragment primaryView;

    /**
     * Fragment that shows posts
     */
    private RankingFragment secondaryView;

    /**
     * Both lists stay null until the first onLoaded; click positions index the lists from the
     * latest load.
     */
    private ArrayList<RankingEntry> posts;
    private ArrayList<User> users;

    public void setSecondaryView(RankingFragment fragment) {
        this.secondaryView = fragment;
    }

    public void setPrimaryView(RankingFragment fragment) {
        this.primaryView = fragment;
    }

    /**
     * Open the selected post from the ranking list.
     * @param pos Post position in the ranking list
     */
    public void openPost(int pos) {
        if (secondaryView.getActivity() != null) {
            Intent intent = new Intent(secondaryView.getActivity(), FullPostActivity.class);
            intent.putExtra("postId", posts.get(pos).getId());
            secondaryView.startActivity(intent);
            AppApplication.trackEvent("More", "Ranking", "Go to post");
        }
    }

    /**
     * Open the selected user profile.
     * @param pos User position in the ranking list
     */
    public void openUser(int pos) {
        if (primaryView.getActivity() != null) {
            String nick = users.get(pos).getNick();
            if (UserSession.isCurrentUser(nick)) {
                Intent intent = new Intent(primaryView.getActivity(), MainActivity.class);
                intent.putExtra("tab", 4);
                primaryView.startActivity(intent);
                // Opening the own profile switches to MainActivity tab 4 and finishes the current
                // activity.
                primaryView.getActivity().finish();
            } else {
                Intent intent = new Intent(primaryView.getActivity(), UserActivity.class);
                intent.putExtra("nick", nick);
                primaryView.startActivity(intent);
            }
            AppApplication.trackEvent("More", "Ranking", "Go to user");
        }
    }

    /**
     * Show an error message to the user when the task fails to load the ranking data.
     * @param message Error message to be shown
     */
    @Override
    public void onError(String message) {
        if (primaryView != null) {
            primaryView.setActivityTitle(message);
            primaryView.hideLoading();
        }
        if (secondaryView != null) {
            // The message is shown as the title only once: by the primary view, or by the
            // secondary one when there is no primary.
            if (primaryView == null) {
                secondaryView.setActivityTitle(message);
            }
            secondaryView.hideLoading();
        }
        task = null;
    }

    @Override
    public void loadData() {
        // A running task is cancelled first so only one ranking request is active.
        cancelTask();
        task = new RankingParser(this);
        task.execute();
    }

    @Override
    public void onLoaded(ArrayList<User> r_users, ArrayList<RankingEntry> r_posts) {
        // The lists are kept even without views so later clicks use the latest data.
        users = r_users;
        posts = r_posts;
        if (primaryView != null) {
            primaryView.showItems(r_users);
        }
        if (secondaryView != null) {
            secondaryView.showItems(r_posts);
        }
        task = null;
    }
}
