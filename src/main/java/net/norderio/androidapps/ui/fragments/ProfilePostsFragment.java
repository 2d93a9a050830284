/*
 * Shows a user's posts in a three-column grid inside a profile page, paged by a PostsPresenter
 * created once in setProfile. Pages are appended to the adapter's own list through showPosts,
 * clearPosts empties that list before a reload, and showEmptyState swaps the grid for a message.
 * Scrolling downward reports list positions to the presenter, and pull-to-refresh is enabled only
 * while the first item is fully visible. onResume refills a recreated view from the posts the
 * presenter already holds.
 */
package net.norderio.androidapps.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.adapters.ProfilePostAdapter;
import net.norderio.androidapps.presenter.PostsPresenter;
import net.norderio.androidapps.util.CrashLogger;

public class ProfilePostsFragment extends BaseProfileListFragment {

    private RecyclerView postsList;

    @Override
    public void onDestroy() {
        CrashLogger.logMessage(Log.INFO,"DESTROY POSTS");
        super.onDestroy();
    }

    @Override
    public void setProfile(ProfileFragment profileFragment, String username) {
        super.setProfile(profileFragment, username);
        // Only the first call creates the presenter; later calls keep it even when the username
        // changes.
        if (presenter == null) {
            presenter = new PostsPresenter(this, username);
        }
    }

    public void showPosts(ArrayList<Post2> posts) {
        rootView.findViewById(R.id.empty_data_view).setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
        ((ProfilePostAdapter) postsList.getAdapter()).getPosts().addAll(posts);
        postsList.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cached posts are replayed only when the presenter has some and the adapter is empty, as
        // after the view is recreated; this keeps the same posts from being added twice.
        if(!((PostsPresenter) presenter).getPosts().isEmpty() && ((ProfilePostAdapter) postsList.getAdapter()).getPosts().isEmpty())
            showPosts(((PostsPresenter) presenter).getPosts());
    }

    public void openItem(int position) {
        ((PostsPresenter) presenter).openPost(position);
    }

    public void clearPosts() {
        ((ProfilePostAdapter) postsList.getAdapter()).getPosts().clear();
    }

    public void scrollToTop() {
        postsList.scrollToPosition(0);
    }

    public void showEmptyState() {
        // Only runs while isAdded() is true.
        if (isAdded()) {
            ((TextView) rootView.findViewById(R.id.empty_data_view))
                    .setText(UserSession.isCurrentUser(username) ? getString(R.string.profile_no_posts) : getString(R.string.profile_no_posts_other, new Object[]{username}));
            // The owner's own profile gets the plain text and any other user gets a version
            // formatted with the username; the grid is then hidden until showPosts makes it
            // visible again.
            refreshLayout.setVisibility(View.GONE);
            rootView.findViewById(R.id.empty_data_view).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile_posts, container, false);
        refreshLayout = (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) rootView.findViewById(R.id.swipable_refresh);
        postsList = rootView.findViewById(R.id.posts_list);
        // Three columns. GridLayoutManager is a LinearLayoutManager, so the casts in the listener
        // hold.
        postsList.setLayoutManager(new GridLayoutManager(postsList.getContext(), 3));
        postsList.setAdapter(new ProfilePostAdapter(this));
        postsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls report positions, so scrolling up never reaches the
                // presenter's onScrolled.
                if (dy > 0) {
                    // The presenter receives, in this order, the child count, the total item count
                    // and the first visible position.
                    int firstVisible = recyclerView.getLayoutManager().getChildCount();
                    int visibleCount = recyclerView.getLayoutManager().getItemCount();
                    int totalCount = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                    ((PostsPresenter) presenter).onScrolled(firstVisible, visibleCount, totalCount);
                }
                refreshLayout
                        .setEnabled(((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 0);
            }
        });
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);
        return rootView;
    }
}
