/*
 * Shows a paged feed of posts with pull-to-refresh, driven by a DiscoverPresenter created in
 * onCreate. The presenter is asked to load on resume when the list is empty, on refresh and on the
 * retry button. It is also told about forward scrolling so it can fetch more. It pushes results
 * back through addPosts, setLoading and setActivityTitle, which here shows an error screen.
 * Scrolling also drives the host MainActivity's floating button, so the host must be a
 * MainActivity, and pending work is cancelled in onStop.
 */
package net.norderio.androidapps.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Date;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.adapters.DiscoverAdapter;
import net.norderio.androidapps.presenter.DiscoverPresenter;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.activities.MainActivity;

public class DiscoverFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private DiscoverAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;

    private DiscoverPresenter presenter;
    /**
     * Time of the last accepted openPost in milliseconds, used to ignore repeated taps.
     */
    private long lastOpenTime = 0;

    /**
     * Cached enabled state for pull-to-refresh, compared before each setEnabled call.
     */
    private boolean refreshEnabled;

    /**
     * Set when a drag begins. The next onScrolled call uses it to animate the button once and then
     * clears it, so scrolls that did not start with a drag skip that animation.
     */
    private boolean userScrolling = false;

    public DiscoverFragment() {
        // Set in the constructor, so the fragment takes part in the options menu from creation.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.loadIfEmpty();
    }

    @Override
    public void onStop() {
        // Pending loads are cancelled whenever the fragment stops, and onResume reloads only if
        // the list is empty.
        presenter.cancelTask();
        super.onStop();
    }

    /**
     * Used as the error display. It stops refreshing, hides the list and spinner, and shows the
     * empty layout with the given text, or a generic loading error when the text is empty.
     */
    @Override
    public void setActivityTitle(String title) {
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setVisibility(View.GONE);
        rootView.findViewById(R.id.loading).setVisibility(View.GONE);
        rootView.findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
        if(title.isEmpty()) {
            ((TextView) rootView.findViewById(R.id.empty_layout_text)).setText(R.string.error_loading_posts);
        } else {
            ((TextView) rootView.findViewById(R.id.empty_layout_text)).setText(title);
        }
    }

    public void openPost(int id) {
        if(getActivity() != null) {
            ((MainActivity) getActivity()).closeFabMenu();

            long currentTime = new Date().getTime();

            // Taps within one second of the last opened post are ignored. For example, with an
            // open at 10000 ms, a tap at 10800 gives 800, which is not over 1000, so nothing
            // opens, while a tap at 11001 opens. Only an accepted open updates lastOpenTime.
            if(currentTime - lastOpenTime > 1000) {
                Intent intent = new Intent(getActivity(), FullPostActivity.class);
                intent.putExtra("postId", id);
                // Started through the activity, so the result goes to the activity's
                // onActivityResult rather than to this fragment.
                getActivity().startActivityForResult(intent, 7669);
                lastOpenTime = currentTime;
            }
        }
    }

    public void setLoading(boolean refreshing) {
        swipeRefresh.setRefreshing(refreshing);
    }

    public void clearPosts() {
        if(adapter != null) {
            // Works only after onCreateView. The adapter's items are cleared and the whole list is
            // redrawn.
            adapter.getItems().clear();
            adapter.notifyDataSetChanged();
        }
    }

    public ArrayList<Post2> getPosts() {
        if(adapter != null) {
            return adapter.getItems();
        }
        // Returns null before onCreateView, when no adapter exists yet.
        return null;
    }

    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    protected void showLoading() {
        rootView.findViewById(R.id.empty_layout).setVisibility(View.GONE);
        rootView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        presenter.loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list, container, false);
        swipeRefresh = rootView.findViewById(R.id.swipable_refresh);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimaryDark);
        rootView.findViewById(R.id.empty_layout).setOnClickListener(new View.OnClickListener() {
            // An empty listener makes the empty layout clickable, so it takes taps and keeps them
            // from reaching views beneath it.
            @Override
            public void onClick(View view) {
            }
        });

        rootView.findViewById(R.id.empty_layout_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry shows the spinner before asking the presenter to load again.
                showLoading();
                presenter.loadData();
            }
        });

        final LinearLayoutManager layoutManager = new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.VERTICAL, false);
        adapter = new DiscoverAdapter(this);
        recyclerView = rootView.findViewById(R.id.list);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // State 1 is RecyclerView's dragging state. Any other state, idle or settling,
                // calls animateFab(true, true) on the host.
                if(newState == 1) {
                    userScrolling = true;
                } else if(getActivity() != null) {
                    ((MainActivity) getActivity()).animateFab(true, true);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if(getActivity() != null) {
                    ((MainActivity) getActivity()).closeFabMenu();
                }

                // Scrolling forward reports positions for paging and disables pull-to-refresh.
                // Scrolling back or dy 0 enables it only while the first row is completely visible.
                // swipeRefresh is updated only when the value changes.
                if( dy > 0 ) {
                    presenter.onScrolled(layoutManager.getChildCount(), layoutManager.getItemCount(), layoutManager.findFirstVisibleItemPosition());

                    if(refreshEnabled) {
                        refreshEnabled = false;
                        swipeRefresh.setEnabled(false);
                    }
                    if(userScrolling) {
                        ((MainActivity) getActivity()).animateFab(false, true);
                        userScrolling = false;
                    }
                } else {
                    boolean newVal = layoutManager.findFirstCompletelyVisibleItemPosition() == 0;
                    if(newVal != refreshEnabled) {
                        refreshEnabled = newVal;
                        swipeRefresh.setEnabled(refreshEnabled);
                    }
                    if(userScrolling) {
                        ((MainActivity) getActivity()).animateFab(true, false);
                        userScrolling = false;
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new DiscoverPresenter(this);
    }

    /**
     * Appends rather than replaces, so replacing the feed needs clearPosts first. The spinner and
     * error layouts are hidden and the list is shown.
     */
    public void addPosts(ArrayList<Post2> posts) {
        rootView.findViewById(R.id.loading).setVisibility(View.GONE);
        rootView.findViewById(R.id.empty_layout).setVisibility(View.GONE);
        rootView.findViewById(R.id.swipable_refresh).setVisibility(View.VISIBLE);
        adapter.getItems().addAll(posts);
        adapter.notifyDataSetChanged();
    }
}
