/*
 * Pages through the signed-in user's following list for the new-conversation screen: loadData
 * starts at page 1, onScrolled asks for the next page as the list nears its end, and the
 * UserPageTask callbacks pass results to the fragment. The loading flag keeps one request in
 * flight at a time, and endReached stops further paging once a page comes back empty.
 */
package net.norderio.androidapps.presenter;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.data.net.user.UserPageTask;
import net.norderio.androidapps.data.net.user.UserPageTask.UserPageListener;
import net.norderio.androidapps.definition.User;
import net.norderio.androidapps.definition.UserProfile;
import net.norderio.androidapps.ui.fragments.NewConversationFragment;

/**
 * Presenter class to retrieve user's following with pagination
 */

public class FollowingListPresenter extends AsyncPresenter implements UserPageListener {

    private final NewConversationFragment fragment;
    private boolean loading = false;
    private boolean endReached = false;
    /**
     * 1-based page to request; onScrolled increments it before fetching, and onError rolls it back
     * so the same page is requested again on the next scroll.
     */
    private int pageNumber;

    public FollowingListPresenter(@NonNull NewConversationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void loadData() {

        if (!loading) {
            endReached = false;
            this.pageNumber = 1;

            fragment.hideLoading(true);
            fetchFollowing();
        }

    }

    private void fetchFollowing() {
        loading = true;

        task = new UserPageTask(this, "following", UserSession.getNickname(), pageNumber);
        task.execute();
    }

    @Override
    public void onError(String errorMessage) {
        loading = false;
        pageNumber--;
        fragment.setActivityTitle(errorMessage);
        task = null;
    }

    @Override
    public void onSuccess(ArrayList<User> result, UserProfile profile) {

        endReached = result.isEmpty();

        if (!endReached) {
            fragment.addUsers(result);
        }

        loading = false;
        fragment.hideLoading(false);

        // An empty first page means there is nobody to list; isAdded keeps a fragment that is no
        // longer attached from being asked to show the empty state.
        if (pageNumber == 1 && result.isEmpty() && fragment.isAdded()) {
            fragment.showNoUsers();
        }

        task = null;
    }

    public void onScrolled(int firstVisibleItem, int totalItemCount, int visibleItemCount) {
        if (!loading && !endReached) {
            // Prefetches when the last visible row is within 5 of the end: first 10 + visible 8 =
            // 18, which is at least 22 - 5 = 17, so the next page is requested.
            if ((firstVisibleItem + visibleItemCount) >= totalItemCount - 5) {
                loading = true;
                pageNumber++;
                fetchFollowing();
            }
        }
    }
}
