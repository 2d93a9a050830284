/*
 * Shows the notification list with pull-to-refresh, driven by a NotificationsPresenter created in
 * onCreate. onResume asks the presenter to load only when it holds nothing yet, a swipe forces a
 * full reload, and onStop cancels any running task. The presenter pushes results back through
 * showNotifications, setRefreshing and setActivityTitle, and row taps return to it through
 * openItem. Showing the list also hides the badge on MainActivity.
 */
package net.norderio.androidapps.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.definition.Banner;
import net.norderio.androidapps.adapters.NotificationsAdapter;
import net.norderio.androidapps.presenter.NotificationsPresenter;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.custom_views.ItemDividerDecoration;

public class NotificationsFragment extends BaseFragment implements androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener {

    private NotificationsPresenter presenter;
    private RecyclerView recyclerView;
    private androidx.swiperefreshlayout.widget.SwipeRefreshLayout refreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new NotificationsPresenter(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // loadIfEmpty avoids fetching again each time the fragment comes back to the foreground; a
        // full reload only happens on swipe.
        presenter.loadIfEmpty();
    }

    @Override
    public void onRefresh() {
        presenter.loadData();
    }

    @Override
    public void onStop() {
        // The presenter's task is cancelled before the base class handles the stop.
        presenter.cancelTask();
        super.onStop();
    }

    @Override
    public void setActivityTitle(String title) {
        // Unlike the base title behaviour, the text goes into this layout's empty-state label, so
        // rootView must already exist.
        rootView.findViewById(R.id.empty_layout_text).setVisibility(View.VISIBLE);
        ((TextView) rootView.findViewById(R.id.empty_layout_text)).setText(title);
    }

    public void openItem(int position) {
        if (getActivity() != null) {
            // Clicks are ignored while the fragment has no activity.
            presenter.onNotificationClick(position);
        }
    }

    public void setRefreshing(boolean refreshing) {
        refreshLayout.setRefreshing(refreshing);
    }

    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_notifications, container, false);
        refreshLayout = (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) rootView.findViewById(R.id.swipable_refresh);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);
        recyclerView = rootView.findViewById(R.id.notifications_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext(), RecyclerView.VERTICAL, false));
        recyclerView.addItemDecoration(new ItemDividerDecoration(getContext()));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // This is re-evaluated on every scroll, so refresh stays disabled unless the first
                // row is completely visible.
                refreshLayout
                        .setEnabled(((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 0);
            }
        });
        setHasOptionsMenu(true);
        return rootView;
    }

    public void showNotifications(ArrayList<Banner> notifications) {
        // Looks the list up again from rootView; it is the same view held in recyclerView.
        RecyclerView list = rootView.findViewById(R.id.notifications_list);
        // A null list and an empty list both show the notifications_empty text; the adapter still
        // receives the list below either way.
        if (notifications == null || notifications.size() == 0) {
            rootView.findViewById(R.id.empty_layout_text).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.empty_layout_text)).setText(R.string.notifications_empty);
        } else {
            rootView.findViewById(R.id.empty_layout_text).setVisibility(View.GONE);
        }
        // The adapter is created on the first call only and reused on later calls.
        if (list.getAdapter() == null) {
            list.setAdapter(new NotificationsAdapter(this));
        }
        // Each call replaces the layout manager set in onCreateView with a new vertical one.
        list.setLayoutManager(new LinearLayoutManager(rootView.getContext(), RecyclerView.VERTICAL, false));
        ((NotificationsAdapter) list.getAdapter()).setNotifications(notifications);
        list.getAdapter().notifyDataSetChanged();
        if (getActivity() != null) {
            MainActivity act = (MainActivity) getActivity();
            // Showing the list clears the badge; the cast requires the host to be a MainActivity.
            act.setBadgeVisible(false);
        }
    }
}
