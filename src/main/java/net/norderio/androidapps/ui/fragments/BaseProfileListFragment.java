package net.norderio.androidapps.ui.fragments;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import net.norderio.androidapps.presenter.AsyncPresenter;
import net.norderio.androidapps.ui.custom_views.ProfileBar;

/**
 * Base class for the profile's list tabs. Subclasses must set presenter and refreshLayout before
 * onResume runs, and setProfile before getProfileBar is called.
 */
public abstract class BaseProfileListFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener {

    // The first load starts when the fragment is shown for the first time
    protected boolean needsLoad = true;
    protected SwipeRefreshLayout refreshLayout;

    protected ProfileFragment profileFragment;
    protected String username;

    protected AsyncPresenter presenter;

    public void setProfile(ProfileFragment profileFragment, String username) {
        this.profileFragment = profileFragment;
        this.username = username;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the first run loads, with the spinner shown. Later loads come from swipe refresh.
        if (needsLoad) {
            refreshLayout.setRefreshing(true);
            presenter.loadData();
            needsLoad = false;
        }
    }

    @Override
    public void onRefresh() {
        presenter.loadData();
    }

    @Override
    public void onStop() {
        // presenter may still be null if the subclass never set it.
        if (presenter != null) {
            presenter.cancelTask();
            // A load cut short here is started again on the next resume.
            if (refreshLayout != null && refreshLayout.isRefreshing()) needsLoad = true;
        }
        super.onStop();
    }

    @Override
    public void setActivityTitle(String activityTitle) {
        refreshLayout.setRefreshing(false);
        super.setActivityTitle(activityTitle);
    }

    public void setRefreshing(boolean isRefreshing) {
        refreshLayout.setRefreshing(isRefreshing);
    }

    public ProfileBar getProfileBar() {
        // Throws until setProfile has been called.
        return profileFragment.getProfileBar();
    }
}
