package net.norderio.androidapps.presenter;

import android.content.Intent;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.data.net.user.UserPageTask;
import net.norderio.androidapps.definition.User;
import net.norderio.androidapps.definition.UserProfile;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.UserActivity;
import net.norderio.androidapps.ui.fragments.ProfileUsersFragment;

/**
 * Presenter for the paged users list of a profile
 */
public class FollowListPresenter extends AsyncPresenter implements UserPageTask.UserPageListener {
    /**
     * The fragment must stay attached for clicks to do anything, since each action goes through
     * its activity.
     */
    private final ProfileUsersFragment view;
    private final ArrayList<User> items = new ArrayList<>();
    private final String listType;
    private final String username;
    private int page;
    /**
     * Blocks a second page request while one is still in flight, both from scrolling and from
     * loadData.
     */
    private boolean loading = false;
    /**
     * Set once a page comes back empty; scroll paging stays off until loadData starts over from
     * page 1.
     */
    private boolean exhausted = false;

    /**
     * Constructor.
     *
     * @param view The fragment that shows the users
     * @param listType The type of the users list
     * @param username The owner of the list
     */
    public FollowListPresenter(ProfileUsersFragment view, String listType, String username) {
        this.view = view;
        this.listType = listType;
        this.username = username;
    }

    /**
     * Start the task to load the next page of results.
     */
    private void requestPage() {
        loading = true;
        view.setRefreshing(true);
        task = new UserPageTask(this, listType, username, page);
        task.execute();
    }

    /**
     * Open the profile of the clicked user.
     *
     * @param nick Nick of the user to open
     */
    public void onUserClicked(String nick) {
        // A detached fragment has no activity, so the click is dropped and nothing is tracked.
        if (view.getActivity() != null) {
            if (UserSession.isCurrentUser(nick)) {
                Intent i = new Intent(view.getActivity(), MainActivity.class);
                i.putExtra("tab", 4);
                view.startActivity(i);
                // The own profile opens as tab 4 of MainActivity; an underlying UserActivity is
                // finished so it does not stay in the back stack.
                if (view.getActivity() instanceof UserActivity) {
                    view.getActivity().finish();
                }
            } else {
                Intent intent = new Intent(view.getActivity(), UserActivity.class);
                intent.putExtra("nick", nick);
                view.getActivity().startActivityForResult(intent, 7669);
            }
            AppApplication.trackEvent("Profile", listType.equals("following") ? "Followers" : "Following", "Go to user");
        }
    }

    /**
     * Load the next page of results when the scroll position gets close to the end.
     */
    public void onScrolled(int first, int total, int visible) {
        // Loads when the last visible row is within 5 of the end, e.g. first=10, visible=6,
        // total=20 gives 16 >= 15.
        if (!loading && !exhausted && first + visible >= total - 5) {
            loading = true;
            // The page number is advanced before the request so the task receives the next page;
            // page 1 is only set by loadData.
            page++;
            requestPage();
        }
    }

    /**
     * Show the error message in the view.
     */
    @Override
    public void onError(String error) {
        loading = false;
        page--;
        view.setActivityTitle(error);
        task = null;
    }

    @Override
    public void cancelTask() {
        super.cancelTask();
        loading = false;
    }

    /**
     * Clear the old items and load the first page of results.
     */
    @Override
    public void loadData() {
        // A refresh is ignored while a page loads, so the list is not cleared under a pending
        // result.
        if (!loading) {
            items.clear();
            exhausted = false;
            page = 1;
            requestPage();
        }
    }

    public ArrayList<User> getItems() {
        return items;
    }

    /**
     * Add the items of the loaded page to the correct view.
     *
     * @param loadedItems The new items to be added to the view
     */
    @Override
    public void onSuccess(ArrayList<User> loadedItems, UserProfile profile) {
        // Only the first page refreshes the profile counters and replaces the rows shown before.
        if (page == 1) {
            view.getProfileBar().setNumPosts(profile.getPostsCount());
            view.getProfileBar().setNumFollowers(profile.getFollowersCount());
            view.getProfileBar().setNumFollowing(profile.getFollowingCount());
            view.getProfileBar().setNumMedals(profile.getMedalsCount());
            view.clearUsers();
        }
        // An empty page marks the end of the list; nothing is added to the items or the view.
        exhausted = loadedItems.isEmpty();
        if (!exhausted) {
            items.addAll(loadedItems);
            view.showUsers(loadedItems);
        }
        loading = false;
        view.setRefreshing(false);
        // The empty state shows only for an empty first page and only when the fragment is
        // visible.
        if (page == 1 && loadedItems.isEmpty() && view.isVisible()) {
            view.showEmptyState();
        }
        task = null;
    }
}
