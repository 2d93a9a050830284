/*
 * Loads the timeline posts and a separate list of suggested users into a post list fragment. Posts
 * come from preloaded featured items when the application holds any, otherwise from a FetchPosts
 * task that pages by sending the ids already shown. onScroll asks for more near the end of the
 * list. Suggestions come from SuggestUsersTask, tracked in loadTask and guarded by loadingAll and
 * emptyResult, and loadNearby can switch them to location-sorted mode. Posts written by the
 * current user are added to the Firebase App Indexing index as they arrive.
 */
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

public class TimelinePresenter extends AsyncPresenter implements FetchPosts.FetchPostsCallback, SuggestUsersTask.SuggestUsersListener {
    private final PostListFragment view;
    /**
     * Guards post requests only. Suggestions use loadingAll instead.
     */
    private boolean loading = false;
    /**
     * Passed to every FetchPosts request. It holds the last value given to setRefresh.
     */
    private boolean refreshing;
    /**
     * Set when a suggestion batch comes back empty. It blocks loadComments until loadNearby clears
     * it.
     */
    private boolean emptyResult = false;
    private boolean loadingAll = false;
    /**
     * Passed to every SuggestUsersTask. loadNearby sets it to true after storing a location.
     */
    private boolean sortMode;
    private boolean endReached = false;
    /**
     * Separate from the inherited task field, so posts and suggestions can run at the same time.
     */
    private SuggestUsersTask loadTask;

    public TimelinePresenter(PostListFragment view) {
        this.view = view;

        // sortMode follows location permission only when the view's activity is non-null.
        // Otherwise it stays false.
        if (view.getActivity() != null) {
            sortMode = LocationPresenter.hasLocationPermission(view.getActivity());
        }
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void loadData() {
        // Ignored while a post page is loading. Otherwise the view is reset and posts are fetched
        // from the first page.
        if (!loading) {
            view.reset();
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

        // Suggestions are requested whenever the user is logged in and none are shown, independent
        // of the post state. The empty id string asks for the first batch.
        if (UserSession.isLoggedIn()) {
            if (view.getTimelineItems() == null || view.getTimelineItems().isEmpty()) {
                loadingAll = true;
                loadTask = new SuggestUsersTask(this, "", null, sortMode);
                loadTask.execute();
            }
        }
    }

    /**
     * Requests the next batch of suggested users, passing the ids already shown, such as "3,8,11".
     * It is skipped while a batch is running or after an empty batch.
     */
    public void loadComments() {
        if (!loadingAll && !emptyResult) {
            loadingAll = true;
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

        // Featured items are used once: the current list is cleared, they are delivered
        // synchronously through onPostsLoaded, and the shared list is emptied afterwards so the
        // next call goes to the server.
        if (AppApplication.getFeaturedItems() != null && AppApplication.getFeaturedItems().size() > 0) {
            // Use the preloaded posts
            if (view.getListItems() != null) {
                view.getListItems().clear();
            }

            onPostsLoaded(AppApplication.getFeaturedItems());
            AppApplication.getFeaturedItems().clear();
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
        // Loads more when the last visible row is within five rows of the end, for example rows 35
        // to 39 of 45.
        if (!loading && !endReached && firstVisibleItem + visibleItemCount >= totalCount - 5) {
            loadPosts();
        }
    }

    @Override
    public void cancelTask() {
        // Also cancels an unfinished suggestion task and clears loadingAll, so a new suggestion
        // request can start.
        super.cancelTask();

        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }

        loadTask = null;
        loadingAll = false;
    }

    @Override
    public void onPostsLoadFailed(String text) {
        view.setActivityTitle(text);
        // Clearing loading lets a later scroll or loadData try again.
        loading = false;
        task = null;
    }

    @Override
    public void onPostsLoaded(ArrayList<Post2> posts) {
        // An empty page stops onScroll paging until loadData resets endReached.
        endReached = posts.isEmpty();
        loading = false;
        view.setRefreshing(false);

        // When the list is empty and the page is empty, the title is set to an empty string. An
        // empty page after earlier posts changes nothing on screen.
        if (view.getListItems() != null && view.getListItems().isEmpty() && posts.isEmpty()) {
            view.setActivityTitle("");
        } else if (!posts.isEmpty()) {
            view.appendItems(posts);

            ArrayList<com.google.firebase.appindexing.Indexable> appIndexList = new ArrayList<>();

            for (int i = 0; i < posts.size(); i++) {
                // Only posts whose author nick matches the logged-in user are indexed, each with
                // its title, description and URL.
                if (UserSession.isCurrentUser(posts.get(i).getUser().getNick())) {
                    com.google.firebase.appindexing.Indexable.Builder postBuilder = new com.google.firebase.appindexing.Indexable.Builder();
                    postBuilder.setName(posts.get(i).getTitle());
                    com.google.firebase.appindexing.Indexable.Builder describedBuilder = postBuilder
                            .setDescription(posts.get(i).getDescription());
                    describedBuilder.setUrl(posts.get(i).getUrl());

                    appIndexList.add(describedBuilder.build());
                }
            }

            if (!appIndexList.isEmpty()) {
                com.google.firebase.appindexing.Indexable[] appIndexPosts = new com.google.firebase.appindexing.Indexable[appIndexList.size()];
                appIndexList.toArray(appIndexPosts);

                // The index update runs asynchronously, and its success or failure is only logged.
                com.google.android.gms.tasks.Task<Void> message = com.google.firebase.appindexing.FirebaseAppIndex.getInstance().update(appIndexPosts);
                message.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        CrashLogger.logMessage(Log.INFO, "App Indexing API: Successfully added user's posts to index");
                    }
                });

                message.addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        CrashLogger.logMessage(Log.ERROR, "App Indexing API: Failed to add user's posts to index, " + e.getMessage());
                    }
                });
            }
        }

        task = null;
    }

    public void setRefresh(boolean isSortModeOn, boolean reloadData) {
        // Stores the flag for later FetchPosts calls, cancels both tasks and clears loading, so
        // the following loadData is not skipped.
        refreshing = isSortModeOn;
        cancelTask();
        loading = false;

        if (reloadData) {
            loadData();
        }
    }

    public void loadNearby(Location location) {
        // Sends the location with UpdateLocationTask. On failure, an error text is shown only
        // while the fragment is attached to an activity.
        UpdateLocationTask task = new UpdateLocationTask(new UpdateLocationTask.UpdateLocationListener() {
            @Override
            public void onError() {
                if (view.getActivity() != null) {
                    ((BaseActivity) view.getActivity()).showErrorText("");
                }
            }

            @Override
            public void onSuccess() {
                // After the location is stored, pending suggestions are dropped and reloaded in
                // sort mode. loadingAll and emptyResult are cleared first so loadComments is not
                // skipped.
                if (loadTask != null) {
                    loadTask.cancel(true);
                }

                loadingAll = false;
                emptyResult = false;
                sortMode = true;
                loadComments();
            }
        }, location);

        task.execute();
    }

    @Override
    public void onSuccess(ArrayList<UserProfile> usersSearched) {
        // An empty result sets emptyResult, which stops loadComments until loadNearby clears it. A
        // progress dialog is dismissed in either case.
        loadTask = null;
        loadingAll = false;

        if (!usersSearched.isEmpty()) {
            view.setFeedItems(usersSearched);
        } else {
            emptyResult = true;
        }

        ProgressHelper.dismissProgressDialog();
    }

    @Override
    public void onError(String text) {
        // Clears loadingAll without setting emptyResult, so the next loadComments tries again.
        loadTask = null;
        loadingAll = false;
        CrashLogger.logMessage(Log.ERROR, text);

        ProgressHelper.dismissProgressDialog();
    }
}
