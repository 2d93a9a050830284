/*
 * Shows a ranked list in a RecyclerView with pull-to-refresh, driven by a RankingPresenter
 * attached through setPresenter. Mode 0 registers the fragment as the presenter's primary view and
 * routes taps to openUser; any other mode registers it as the secondary view and routes taps to
 * openPost. The presenter answers loads through showItems or hideLoading, so setPresenter has to
 * run before a refresh or a tap.
 */
package net.norderio.androidapps.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.adapters.RankingAdapter;
import net.norderio.androidapps.presenter.RankingPresenter;
import net.norderio.androidapps.ui.activities.InviteFriendsActivity;

public class RankingFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView rankingList;
    /**
     * Picks which presenter view slot this fragment fills and what a tapped row opens; 0 selects
     * users, anything else selects posts.
     */
    private int mode;
    private RankingPresenter presenter;

    public void showItems(ArrayList<?> items) {
        // Hides the loading panel, shows the list, replaces the adapter items and redraws all
        // rows, then stops the refresh spinner.
        rootView.findViewById(R.id.loading_layout).setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
        ((RankingAdapter)rankingList.getAdapter()).setItems(items);
        rankingList.getAdapter().notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        // The spinner is turned on explicitly and stays until the presenter calls showItems or
        // hideLoading.
        refreshLayout.setRefreshing(true);
        presenter.loadData();
    }

    public void onItemSelected(int clickedItemIndex) {

        // The index is passed as given; the presenter resolves it to a user or post.
        if (mode == 0)
            presenter.openUser(clickedItemIndex);
        else
            presenter.openPost(clickedItemIndex);



    }

    public void hideLoading() {
        rootView.findViewById(R.id.loading_layout).setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
    }

    public void openInviteFriends() {
        startActivity(new Intent(getActivity(), InviteFriendsActivity.class));
    }

    public void setPresenter(int mode, RankingPresenter presenter) {
        this.mode = mode;
        this.presenter = presenter;

        if (mode == 0)
            presenter.setPrimaryView(this);
        else
            presenter.setSecondaryView(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_ranking, container, false);
        refreshLayout = rootView.findViewById(R.id.swipable_refresh);

        rankingList = rootView.findViewById(R.id.ranking_list);
        rankingList.setLayoutManager(new LinearLayoutManager(rankingList.getContext(), LinearLayoutManager.VERTICAL, false));
        // The adapter is created only if none is set, with this fragment passed to it.
        if (rankingList.getAdapter() == null)
            rankingList.setAdapter(new RankingAdapter(this));


        //Setup refresh listener which triggers new data loading
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);

        rankingList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Re-evaluated on every scroll event, so pull-to-refresh stays enabled only while
                // the first row is completely visible.
                refreshLayout.setEnabled(((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 0);
            }
        });

        return rootView;
    }
}
