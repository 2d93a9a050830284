/*
 * Runs a search screen that shows post and user results for a query, and keeps a stack of earlier
 * queries so that back navigation re-runs the previous search. Each new query goes through
 * pushQuery, which puts it on queryStack, shows the loading view and asks SearchPresenter for
 * results. The presenter then calls back into showResults, appendResults, clearResults or
 * showEmptyState to fill or swap the SearchAdapter. The rest of the class takes adapter item
 * events (likes, comments, shares, follows, media taps) and either updates the matching Post2 or
 * User in place and refreshes, or hands the action to LaunchPresenter, FollowPresenter or
 * SearchPresenter.
 */
package net.norderio.androidapps.ui.activities;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.util.FixedPreloadSizeProvider;
import com.melvero.recetasdecocina.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Stack;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.IntegerList;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.definition.User;
import net.norderio.androidapps.adapters.FeedAdapter;
import net.norderio.androidapps.adapters.SearchAdapter;
import net.norderio.androidapps.adapters.UsersContactsAdapter;
import net.norderio.androidapps.dialogs.SavedPostsDialogFragment;
import net.norderio.androidapps.presenter.FollowPresenter;
import net.norderio.androidapps.presenter.LaunchPresenter;
import net.norderio.androidapps.presenter.SearchPresenter;
import net.norderio.androidapps.viewholders.PostHolder;
import net.norderio.androidapps.util.FragmentHolder;
import net.norderio.androidapps.ui.custom_views.CustomVideoView;

public class SearchActivity extends ActionResultActivity implements FeedAdapter.FeedItemListener, UsersContactsAdapter.ContactActionListener, ActionResultActivity.OnDeletedListener {
    private SearchAdapter adapter;

    private boolean keyboardShown = false;
    private SearchView searchView;
    /**
     * Query history: the top is the query on screen, and lower entries are the ones back
     * navigation returns to. pushQuery never stacks the same query twice in a row.
     */
    private final Stack<String> queryStack = new Stack<>();
    private final SearchPresenter searchPresenter = new SearchPresenter(this);
    private final LaunchPresenter launchPresenter = new LaunchPresenter(this);
    private final FollowPresenter pointsPresenter = new FollowPresenter(this);

    public SearchActivity() {
        // Registers this activity with the base class so that it is told through onDeleted when
        // something is deleted.
        setDeleteListener(this);
    }

    @Override
    public void onPointsUpdated(Points points, int pointsGained) {}

    private void pushQuery(String query) {
        // Re-submitting the query already on top does nothing, so no second search starts and the
        // stack holds no duplicate.
        if (!queryStack.isEmpty() && queryStack.peek().equals(query)) // already the current query
            return;

        queryStack.push(query);
        ((TextView) rootView.findViewById(R.id.toolbar_text)).setText(query);

        // Shows only the spinner until the presenter answers with showResults or showEmptyState.
        rootView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.empty_text).setVisibility(View.GONE);
        rootView.findViewById(R.id.results_content).setVisibility(View.GONE);

        searchPresenter.search(query);
        AppApplication.trackScreen("Search/" + query);
    }

    @Override
    public void onDeleted() {
        // Pops the current query and pushes it back. The duplicate check then sees the previous
        // entry (or an empty stack), so the same search runs again and the results are reloaded.
        pushQuery(queryStack.pop());
    }

    @Override
    public void onBackPressed() {
        // Drops the query on screen. Then the previous query is popped and pushed again, so its
        // search runs once more. Example: stack [a, b] becomes [a] with "a" searched again; a
        // further back press empties the stack and leaves the activity.
        if (!queryStack.empty())
            queryStack.pop();

        if (!queryStack.empty())
            pushQuery(queryStack.pop());
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() only marks the activity to close; the rest of this method still runs.
        if (getIntent() == null || !getIntent().hasExtra("query"))
            finish();

        setContentView(R.layout.activity_search);
        rootView = findViewById(R.id.root_view);
        Toolbar my_toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(my_toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        final RecyclerView recyclerView = rootView.findViewById(R.id.results_content);
        adapter = new SearchAdapter(this, this);
        recyclerView.setAdapter(adapter);

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Glide preloads images at full screen width and three quarters of that height; for
        // example, a 1080 px wide screen gives 1080 x 810 targets.
        FixedPreloadSizeProvider sizeProvider = new FixedPreloadSizeProvider<>(screenWidth, (int) (screenWidth * 0.75));

        // Preloads images for up to 10 items beyond the visible ones as the list scrolls.
        final RecyclerViewPreloader preloader = new RecyclerViewPreloader<>(Glide.with(this), adapter, sizeProvider, 10);

        Context context = rootView.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView v, int scrollState) {
                super.onScrollStateChanged(v, scrollState);
                preloader.onScrollStateChanged(v, scrollState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                preloader.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls (positive dy) report positions. The presenter gets the
                // first visible position, the number of attached children and the adapter's total
                // count.
                if (dy > 0) {
                    int visibleItemCount = recyclerView.getLayoutManager().getChildCount();
                    int totalItemCount = recyclerView.getLayoutManager().getItemCount();
                    int pastVisiblesItems = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                    searchPresenter.onScroll(pastVisiblesItems, visibleItemCount, totalItemCount);
                }
            }
        });

        Intent intent = getIntent();
        // Starts the first search from the required "query" extra.
        pushQuery(intent.getStringExtra("query"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.list_menu, menu);

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchMenuItem = menu.findItem(R.id.search_action);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(new ComponentName(getApplicationContext(), SearchActivity.class)));

        // Lets the expanded SearchView take the whole toolbar width instead of its default limit.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // These look up the SearchView's internal platform view ids by name, so the hint, text
        // colors and icons can be restyled.
        int SearchViewSrcTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        int SearchViewBtnId = searchView.getContext().getResources().getIdentifier("android:id/search_button", null, null);
        int SearchCloseViewBtnId = searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);

        ((EditText)searchView.findViewById(SearchViewSrcTextId)).setHint(R.string.search_action);
        ((EditText)searchView.findViewById(SearchViewSrcTextId)).setHintTextColor(ContextCompat.getColor(this, R.color.actionBarText));
        ((EditText)searchView.findViewById(SearchViewSrcTextId)).setTextColor(ContextCompat.getColor(this, R.color.actionBarText));

        ((ImageView)searchView.findViewById(SearchViewBtnId)).setImageResource(R.drawable.icon_search);
        ((ImageView)searchView.findViewById(SearchCloseViewBtnId)).setImageResource(R.drawable.icon_search_close);

        // Set cursor
        try {
            // Sets TextView's private cursor-drawable field through reflection. Any failure is
            // swallowed, and the default cursor stays.
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchView.findViewById(SearchViewSrcTextId), R.drawable.cursor);
        } catch (Exception e) {}

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
                cursor.moveToPosition(position);
                // Reads column 1 of the suggestions cursor at the tapped row. The query is filled
                // in without submitting (false), and returning true stops SearchView's default
                // suggestion handling.
                String suggestion = cursor.getString(1);
                searchView.setQuery(suggestion, false);

                return true;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (findViewById(R.id.toolbar_text) != null)
                    findViewById(R.id.toolbar_text).setVisibility(View.GONE);

                CursorAdapter selectedAdapter = searchView.getSuggestionsAdapter();
                // Detaching the suggestions adapter while setting the text stops the current query
                // from starting a suggestion lookup. The adapter is put back right after.
                searchView.setSuggestionsAdapter(null); // prevent new suggestions on text change
                searchView.setQuery(queryStack.peek(), false);
                searchView.setSuggestionsAdapter(selectedAdapter);
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if (findViewById(R.id.toolbar_text) != null) {
                    final TextView tview = findViewById(R.id.toolbar_text);
                    // Shows the toolbar title again only if it holds text. Returning false lets
                    // SearchView collapse as usual.
                    if (!tview.getText().toString().isEmpty())
                        tview.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // When the field has text, the first setIconified(true) only clears it, so a
                // second call is needed to collapse the view. Returning false keeps SearchView's
                // own submit handling.
                searchView.setIconified(true);

                searchView.setIconified(true);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);

                // Estimates the on-screen keyboard from how much of the root view lies outside the
                // visible frame. For example, a 1920 px root with an 1100 px visible frame gives
                // 820, which is over the 500 px threshold, so the keyboard counts as shown.
                int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > 500) { // Keyboard shown
                    keyboardShown = true;
                } else if (keyboardShown) { // Keyboard hidden
                    int SearchViewSrcTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
                    // When the keyboard goes away while the search field still has focus, the
                    // SearchView is collapsed with the same double call used on submit.
                    if (searchView.findViewById(SearchViewSrcTextId).isFocused()) {
                        searchView.setIconified(true);

                        searchView.setIconified(true);
                    }

                    keyboardShown = false;
                }
            }
        });
        return true;
    }

    @Override
    public void onDestroy()
    {
        // The adapter's resumeHolder is called before the base class in onDestroy, onPause and
        // onStop alike.
        if (adapter != null)
            adapter.resumeHolder();

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Intents without a "query" extra are ignored; ones with it add a new entry to the
        // history.
        if (intent.hasExtra("query"))
            pushQuery(intent.getStringExtra("query"));
    }

    @Override
    public void onPause()
    {
        if (adapter != null)
            adapter.resumeHolder();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws items that may have changed while another screen was in front. Then
        // LaunchPresenter is told to finish any share that is still pending.
        if (adapter != null)
            adapter.refresh();

        launchPresenter.finishShare();
    }

    @Override
    public void onStop()
    {
        if (adapter != null)
            adapter.resumeHolder();

        super.onStop();
    }

    public void clearResults() {
        if (adapter != null) {
            // Empties the adapter's list in place and redraws, keeping the same list object.
            adapter.getItems().clear();
            adapter.refresh();
        }
    }

    public ArrayList<Post2> getResults() {
        // Returns the adapter's own list, not a copy, or null before onCreate has made the
        // adapter.
        if (adapter != null)
            return adapter.getItems();

        return null;
    }

    public void showEmptyState() {
        rootView.findViewById(R.id.loading).setVisibility(View.GONE);
        rootView.findViewById(R.id.results_content).setVisibility(View.GONE);
        rootView.findViewById(R.id.empty_text).setVisibility(View.VISIBLE);
    }

    @Override
    public void onLikeChanged(int postId, boolean isPositive) {
        if (adapter == null)
            return;

        // Updates the post locally without reloading: the like count goes up or down by one and
        // the liking flag matches isPositive.
        Post2 tap = adapter.findItemById(postId);
        if (tap != null) {
            // Update UI
            tap.setLiking(isPositive);
            if (isPositive) {
                tap.setLikes(tap.getLikes() + 1);
                tap.setLiking(true);
            } else {
                tap.setLikes(tap.getLikes() - 1);
                tap.setLiking(false);
            }

            adapter.refresh();
        }
    }

    @Override
    public void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void updateComments(int postId, int commentsCount) {
        if (adapter == null)
            return;

        Post2 tap = adapter.findItemById(postId);
        if (tap != null) {
            tap.setComments(commentsCount);
            adapter.refresh();
        }
    }

    @Override
    public void onFollowChanged(String nick, boolean follow, int followersCount) {
        // Sets the follow state only on the first user whose nick matches, then redraws the list.
        for (User user : adapter.getUsers())
            if (user.getNick().equals(nick)) {
                user.setFollowing(follow);
                break;
            }

        adapter.refresh();
    }

    @Override
    public void onCommentClick(int postID) {
        AppApplication.trackEvent("List", "Go to related video");

        // Launch fullpost view
        Intent intent = new Intent(this, FullPostActivity.class);
        // FullPostActivity is given the post id in the "postId" extra.
        intent.putExtra("postId", postID);
        startActivity(intent);
    }

    @Override
    public void onCommentUpdated(int postId, int vote, IntegerList youtubeVotes) {
        if (adapter == null)
            return;

        Post2 tap = adapter.findItemById(postId);
        if (tap != null) {
            // Update UI
            tap.setUserVote(vote);
            // Replaces the post's own vote and its vote list with the values passed in, then
            // redraws.
            tap.setVotes(youtubeVotes);
            adapter.refresh();
        }
    }

    public void appendResults(ArrayList<Post2> results) {
        if (adapter != null) {
            // Adds a further page of results after the current items.
            adapter.getItems().addAll(results);
            adapter.refresh();
        }
    }

    public void showResults(ArrayList<Post2> users, ArrayList<User> contacts) {
        rootView.findViewById(R.id.loading).setVisibility(View.GONE);
        rootView.findViewById(R.id.results_content).setVisibility(View.VISIBLE);
        // The post list comes in as the first parameter and the user list as the second;
        // setResults takes them in the opposite order.
        adapter.setResults(contacts, users);
    }

    @Override
    public void openSearch(String prompt) {
        // A search started from inside the results is added to the history like a new query.
        pushQuery(prompt);
    }

    @Override
    public void onShareClick(int postID) {
        if (adapter == null)
            return;

        // Find story
        Post2 tap = adapter.findItemById(postID);

        // The lookup result goes to the share menu without a null check.
        launchPresenter.showShareMenu(tap, 1);
    }

    @Override
    public void onUserIdAction(String nick) {
        searchPresenter.openUser(nick);
    }

    @Override
    public void onUserAction(User user, int action) {
        pointsPresenter.requestFollow(user, 6);
    }

    @Override
    public void onMediaTap(int postId, int mediaPosition) {
        if (adapter == null)
            return;

        Post2 tap = adapter.findItemById(postId);

        launchPresenter.vote(tap, mediaPosition);
    }

    @Override
    public FragmentHolder getImageHolder() {
        // Returns a new FragmentHolder on every call.
        return new FragmentHolder(this);
    }

    @Override
    public void onFollowClick(User user) {
        // Both follow paths go to FollowPresenter.requestFollow, each with its own constant code.
        pointsPresenter.requestFollow(user, 10);
    }

    @Override
    public void onItemSelected(int itemId, boolean isTag) {
        searchPresenter.openPost(itemId, isTag);
    }

    @Override
    public void onLikeClick(int postId, PostHolder actionListener) {
        launchPresenter.like(postId, actionListener, 1);
    }

    @Override
    public void onVideoEvent(final int postId, int eventType) {
        if (adapter == null)
            return;

        // Find story
        Post2 tap = adapter.findItemById(postId);

        // Sends the video event for the matching post to LaunchPresenter.performShare.
        launchPresenter.performShare(tap, eventType, 1);
    }

    @Override
    public void onSaveClick(int storyID) {
        // Launch saved posts dialog
        SavedPostsDialogFragment.showSavedPosts(this, storyID);

        AppApplication.trackEvent("List", "Save");
    }

    @Override
    public void onVideoReady(int postId, CustomVideoView videoView) {
        launchPresenter.requestRelatedVideo(postId, videoView);
    }
}
