/*
 * Runs a text search through SearchParser and pages the results into the search screen. search
 * saves the query in the local search history and restarts from an empty list, and onScroll asks
 * for more pages, sending the ids already shown. The loading flag blocks overlapping requests, and
 * endReached stops paging after an empty page. firstLoad decides whether a response replaces the
 * results together with matching users or only appends posts. It also opens user profiles and full
 * posts picked from the results.
 */
package net.norderio.androidapps.presenter;

import android.content.Intent;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.data.database.AppDatabase;
import net.norderio.androidapps.data.net.SearchParser;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.definition.User;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.SearchActivity;
import net.norderio.androidapps.ui.activities.UserActivity;

public class SearchPresenter implements SearchParser.Listener {
    private final SearchActivity activity;
    private String query;
    private boolean loading = false;
    private boolean endReached = false;
    /**
     * True from restartSearch until the first response arrives. Only that response may show users
     * or the empty state.
     */
    private boolean firstLoad;

    public SearchPresenter(SearchActivity searchActivity) {
        this.activity = searchActivity;
    }

    public void search(String query) {
        this.query = query;
        saveQuery();
        restartSearch();
    }

    private void restartSearch() {
        endReached = false;
        firstLoad = true;
        loading = true;
        activity.clearResults();
        fetchPage();
    }

    /**
     * Builds a comma-separated list of the shown result ids, such as "12,15,20", or an empty
     * string for the first page. The last argument is 0 on every call.
     */
    private void fetchPage() {
        StringBuilder alreadyFetchedIds = new StringBuilder();
        if (activity.getResults() != null && !activity.getResults().isEmpty()) {
            for (int k = 0; k < activity.getResults().size(); k++) {
                alreadyFetchedIds.append(activity.getResults().get(k).getId());
                alreadyFetchedIds.append(",");
            }

            alreadyFetchedIds.deleteCharAt(alreadyFetchedIds.length() - 1);
        }

        SearchParser task = new SearchParser(this, query, alreadyFetchedIds.toString(), 0);
        task.execute();
    }

    private void saveQuery() {
        AppDatabase.saveSearch(query, AppApplication.getContext());
    }

    public void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fetches more when the last visible row is within five rows of the end, for example rows
        // 15 to 19 of 25.
        if (!loading && !endReached && firstVisibleItem + visibleItemCount >= totalItemCount - 5) {
            loading = true;
            fetchPage();
        }
    }

    public void openUser(String user) {
        // Tapping one's own nick opens the main screen with tab 4 and closes the search. Any other
        // nick opens a profile screen with request code 7669, the same code openPost uses.
        if (UserSession.isCurrentUser(user)) {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.putExtra("tab", 4);
            activity.startActivity(intent);
            activity.finish();
        } else {
            Intent intent = new Intent(activity, UserActivity.class);
            intent.putExtra("nick", user);
            activity.startActivityForResult(intent, 7669);
        }
    }

    public void openPost(int id, boolean scrollToComments) {
        Intent intent = new Intent(activity, FullPostActivity.class);
        intent.putExtra("postId", id);
        intent.putExtra("goToComments", scrollToComments);
        activity.startActivityForResult(intent, 7669);
    }

    @Override
    public void onError(String error) {
        // Only loading is cleared and endReached is unchanged, so the next qualifying scroll asks
        // for the same page again.
        loading = false;
        activity.showErrorText(error);
    }

    @Override
    public void onLoaded(ArrayList<Post2> posts, ArrayList<User> usersSearched) {
        loading = false;
        endReached = posts.isEmpty();

        // Users appear only on the first page. An empty first response shows the empty state, a
        // non-empty one replaces the results, and later responses append posts only when there are
        // any.
        if (firstLoad && usersSearched.isEmpty() && posts.isEmpty()) {
            activity.showEmptyState();
        } else if (firstLoad) {
            activity.showResults(posts, usersSearched);
        } else if (!posts.isEmpty()) {
            activity.appendResults(posts);
        }

        firstLoad = false;
    }
}
