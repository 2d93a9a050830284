package net.norderio.androidapps.presenter;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.data.net.content.FetchPosts;
import net.norderio.androidapps.data.net.user.SuggestUsersTask;
import net.norderio.androidapps.data.net.user.UpdateLocationTask;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.definition.UserProfile;
import net.norderio.androidapps.ui.activities.BaseActivity;
import net.norderio.androidapps.ui.fragments.PostListFragment;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.ProgressHelper;

/**
 * Loads timeline posts and, for logged-in users, a separate list of suggested users. The post
 * request is tracked in task, and the suggestion request in loadTask.
 */
public class TimelinePresenter extends AsyncPresenter implements FetchPosts.FetchPostsCallback, SuggestUsersTask.SuggestUsersListener {
    private final PostListFragment view;
    private boolean loading = false;
    private boolean refreshing;
    private boolean emptyResult = false;
    private boolean loadingAll = false;
    private boolean sortMode;
    private boolean endReached = false;
    private SuggestUsersTask loadTask;

    public TimelinePresenter(PostListFragment view) {
        this.view = view;

        // sortMode follows location permission only when view.j() is non-null. Otherwise it stays
        // false.
        if (view.j() != null) {
            sortMode = LocationPresenter.hasLocationPermission(view.j());
        }
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void loadData() {
        if (!loading) {
            view.clearList();
            endReached = false;
            loadPosts();
        }
    }

    public void loadIfNeeded() {
        if (!loading) {
            if (view.getListItems() == null || view.getListItems().isEmpty()) {
                loadData();
            }
        }

        // Suggestions load whenever the user is logged in and none are shown, even while posts are
        // still loading.
        if (UserSession.isLoggedIn()) {
            if (view.getTimelineItems() == null || view.getTimelineItems().isEmpty()) {
                loadingAll = true;
                loadTask = new SuggestUsersTask(this, "", null, sortMode);
                loadTask.execute();
            }
        }
    }

    /**
     * Fetches more suggested users, leaving out those already shown. After one empty result,
     * nothing in this class clears emptyResult, so it stops for good.
     */
    public void loadComments() {
        if (!loadingAll && !emptyResult) {
            StringBuilder alreadyFetchedIds = new StringBuilder();

            if (view.getTimelineItems() != null && !view.getTimelineItems().isEmpty()) {
                for (UserProfile user : view.getTimelineItems()) {
                    alreadyFetchedIds.append(user.getId());
                    alreadyFetchedIds.append(",");
                }

                alreadyFetchedIds.deleteCharAt(alreadyFetchedIds.length() - 1);
            }

            loadTask = new SuggestUsersTask(this, alreadyFetchedIds.toString(), null, sortMode);
            loadTask.execute();
        }
    }

    private void loadPosts() {
        loading = true;
        view.setRefreshing(true);

        // Preloaded posts are shown once and then cleared, so later pages come from the server.
        // onPostsLoaded must run before clear().
        if (AppApplication.getPreloadedPosts() != null && AppApplication.getPreloadedPosts().size() > 0) {
            // Use the preloaded posts
            if (view.getListItems() != null) {
                // Existing items are removed so the preloaded posts replace them rather than
                // adding to them.
                view.getListItems().clear();
            }

            onPostsLoaded(AppApplication.getPreloadedPosts());
            AppApplication.getPreloadedPosts().clear();
        } else {
            // Normal loading. Load now
            StringBuilder alreadyFetchedIds = new StringBuilder();

            if (view.getListItems() != null && !view.getListItems().isEmpty()) {
                for (Post2 post : view.getListItems()) {
                    alreadyFetchedIds.append(post.getId());
                    alreadyFetchedIds.append(",");
                }

                alreadyFetchedIds.deleteCharAt(alreadyFetchedIds.length() - 1);
            }

            task = new FetchPosts(this, "timeline", alreadyFetchedIds.toString(), refreshing);
            task.execute();
        }
    }

    public void onScroll(int firstVisibleItem, int visibleItemCount, int totalCount) {
        // The loading flag and the five-row threshold keep a fast scroll from starting overlapping
        // fetches.
        if (!loading && !endReached && firstVisibleItem + visibleItemCount >= totalCount - 5) {
            loadPosts();
        }
    }

    /**
     * Cancels the post fetch in super and also any unfinished suggestion task.
     */
    @Override
    public void cancelTask() {
        super.cancelTask();

        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }

        loadTask = null;
    }

    @Override
    public void onError2(String text) {
        view.showErrorText(text);
        task = null;
    }

    @Override
    public void onPostsLoaded(ArrayList<Post2> posts) {
        // An empty page ends paging until loadData resets endReached.
        endReached = posts.isEmpty();
        loading = false;
        view.setRefreshing(false);

        // The empty error text shows only when the list is empty and the reply has no posts.
        if (view.getListItems() != null && view.getListItems().isEmpty() && posts.isEmpty()) {
            view.showErrorText("");
        } else if (!posts.isEmpty()) {
            view.appendItems(posts);

            ArrayList<com.google.firebase.appindexing.c_2> appIndexList = new ArrayList<>();

            // Only posts by the current user go to the app index, each with title, description and
            // URL.
            for (int i = 0; i < posts.size(); i++) {
                if (UserSession.isCurrentUser(posts.get(i).getUser().getNick())) {
                    com.google.firebase.appindexing.d.b_2 postBuilder = com.google.firebase.appindexing.d.c_2.a();
                    postBuilder.a(posts.get(i).getTitle());
                    com.google.firebase.appindexing.d.b_2 describedBuilder = ((com.google.firebase.appindexing.d.a_2) postBuilder)
                            .c(posts.get(i).getDescription());
                    describedBuilder.b(posts.get(i).getUrl());

                    appIndexList.add(((com.google.firebase.appindexing.d.a_2) describedBuilder).a());
                }
            }

            if (!appIndexList.isEmpty()) {
                com.google.firebase.appindexing.c_2[] appIndexPosts = new com.google.firebase.appindexing.c_2[appIndexList.size()];
                appIndexList.toArray(appIndexPosts);

                com.google.android.gms.tasks.g<Void> message = com.google.firebase.appindexing.b_2.b().a(appIndexPosts);
                message.a(new com.google.android.gms.tasks.e<Void>() {
                    @Override
                    public void a(Void result) {
                        CrashLogger.logMessage(Log.INFO, "App Indexing API: Successfully added user's posts to index");
                    }
                });

                message.a(new com.google.android.gms.tasks.d_2() {
                    @Override
                    public void a(Exception e) {
                        CrashLogger.logMessage(Log.ERROR, "App Indexing API: Failed to add user's posts to index, " + e.getMessage());
                    }
                });
            }
        }

        task = null;
    }

    /**
     * Cancels both requests and clears loading, otherwise loadData would skip while a cancelled
     * fetch still counted as loading.
     */
    public void setRefresh(boolean isSortModeOn, boolean reloadData) {
        refreshing = isSortModeOn;
        cancelTask();
        loading = false;

        if (reloadData) {
            loadData();
        }
    }

    public void loadNearby(Location location) {
        UpdateLocationTask task = new UpdateLocationTask(new UpdateLocationTask.UpdateLocationListener() {
            @Override
            public void onError() {
                if (view.j() != null) {
                    ((BaseActivity) view.j()).showErrorText("");
                }
            }

            @Override
            public void onSuccess() {
                // After the location is stored, pending suggestions are dropped and reloaded in
                // sort mode. loadingAll is cleared first so loadComments is not skipped, but
                // emptyResult can still block it.
                if (loadTask != null) {
                    loadTask.cancel(true);
                }

                loadingAll = false;
                endReached = false;
                sortMode = true;
                loadComments();
            }
        }, location);

        task.execute();
    }

    @Override
    public void onCommentsLoaded(ArrayList<UserProfile> usersSearched) {
        loadTask = null;
        loadingAll = false;

        if (!usersSearched.isEmpty()) {
            view.setFeedItems(usersSearched);
        } else {
            emptyResult = true;
        }

        ProgressHelper.dismiss();
    }

    @Override
    public void onCommentsError(String text) {
        loadTask = null;
        loadingAll = false;
        CrashLogger.logMessage(Log.ERROR, text);

        ProgressHelper.dismiss();
    }
}
