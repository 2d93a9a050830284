/*
 * Lists the followers or following of a profile user, chosen by the listType passed to init, with
 * a FollowListPresenter created once for that type and username. Pages are appended through
 * showUsers, cleared with clearUsers, and replayed in onResume from the users the presenter holds
 * when the view was recreated. Row taps go to the presenter, while follow actions go to the parent
 * ProfileFragment's controller with a code derived from the list type and whether the profile
 * belongs to the current user. updateFollowState patches one row after a follow change.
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

import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.definition.User;
import net.norderio.androidapps.adapters.UsersContactsAdapter;
import net.norderio.androidapps.presenter.FollowListPresenter;
import net.norderio.androidapps.ui.custom_views.ItemDividerDecoration;
import net.norderio.androidapps.util.FragmentHolder;

public class ProfileUsersFragment extends BaseProfileListFragment implements UsersContactsAdapter.ContactActionListener {

    private RecyclerView usersList;
    /**
     * showEmptyState sets text only for following and followers, and onUserAction treats every
     * value other than followers the same way.
     */
    private String listType;

    /**
     * Must run before onResume and the list callbacks, because presenter and listType are set
     * here; a second call changes listType but keeps the first presenter.
     */
    public void init(ProfileFragment profileFragment, String username, String listType) {
        super.setProfile(profileFragment, username);
        this.listType = listType;
        if (presenter == null) {
            presenter = new FollowListPresenter(this, listType, username);
        }
    }

    public void showUsers(ArrayList<User> users) {
        // Appends to the adapter's list; a reload needs clearUsers first so rows are not repeated.
        rootView.findViewById(R.id.empty_data_view).setVisibility(View.GONE);
        ((UsersContactsAdapter) usersList.getAdapter()).getUsers().addAll(users);
        usersList.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same replay rule as the posts tab: only when the presenter holds users and the adapter
        // has none.
        if(!((FollowListPresenter) presenter).getItems().isEmpty() &&
                ((UsersContactsAdapter) usersList.getAdapter()).getUsers().isEmpty())
            showUsers(((FollowListPresenter) presenter).getItems());
    }

    @Override
    public void setRefreshing(boolean isRefreshing) {
        super.setRefreshing(isRefreshing);
        // Hiding the empty message on every refresh change means it shows again only when
        // showEmptyState runs.
        rootView.findViewById(R.id.empty_data_view).setVisibility(View.GONE);
    }

    public void clearUsers() {
        ((UsersContactsAdapter) usersList.getAdapter()).getUsers().clear();
    }

    public void showEmptyState() {
        // For any other listType the text is left as it was, but the list is still cleared and the
        // message shown.
        if (listType.equals("following")) {
            ((TextView) rootView.findViewById(R.id.empty_data_view))
                    .setText(UserSession.isCurrentUser(username) ? getString(R.string.profile_no_following) : getString(R.string.profile_no_following_other, new Object[]{username}));
        } else if (listType.equals("followers")){
            ((TextView) rootView.findViewById(R.id.empty_data_view))
                    .setText(UserSession.isCurrentUser(username) ? getString(R.string.profile_no_followsme) : getString(R.string.profile_no_followsme_other, new Object[]{username}));
        }
        ((UsersContactsAdapter) usersList.getAdapter()).getUsers().clear();
        usersList.getAdapter().notifyDataSetChanged();
        rootView.findViewById(R.id.empty_data_view).setVisibility(View.VISIBLE);
    }

    /**
     * Updates only the first user whose nick matches, then redraws the whole list; this parameter
     * hides the username field, which holds the profile owner.
     */
    public void updateFollowState(String username, boolean isFollowing) {
        for (User user : ((UsersContactsAdapter) usersList.getAdapter()).getUsers()) {
            if (user.getNick().equals(username)) {
                user.setFollowing(isFollowing);
                usersList.getAdapter().notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile_users, container, false);
        refreshLayout = (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) rootView.findViewById(R.id.swipable_refresh);
        usersList = rootView.findViewById(R.id.users_list);
        usersList.setLayoutManager(
                new LinearLayoutManager(usersList.getContext(), RecyclerView.VERTICAL, false));
        usersList.setAdapter(new UsersContactsAdapter(this, -1));
        usersList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    int firstVisible = recyclerView.getLayoutManager().getChildCount();
                    int visibleCount = recyclerView.getLayoutManager().getItemCount();
                    // As in the posts tab, the presenter gets the child count, the total item
                    // count and the first visible position, in that order.
                    int totalCount = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                    ((FollowListPresenter) presenter).onScrolled(firstVisible, visibleCount, totalCount);
                }
                refreshLayout
                        .setEnabled(((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 0);
            }
        });
        usersList.addItemDecoration(new ItemDividerDecoration(getContext()));
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);
        return rootView;
    }

    @Override
    public void onUserIdAction(String user) {
        ((FollowListPresenter) presenter).onUserClicked(user);
    }

    @Override
    public void onUserAction(User user, int actionCode) {
        // On the current user's own profile the code is 0 for followers and 1 for any other list;
        // on another user's profile it is 3 for followers and 4 otherwise. For example, another
        // user's following list sends 4.
        if (UserSession.isCurrentUser(username)) {
            profileFragment.getController().requestFollow(user,
                    (!listType.equals("followers")) ? 1 : 0);
        } else {
            profileFragment.getController().requestFollow(user,
                    (listType.equals("followers")) ? 3 : 4);
        }
    }

    @Override
    public FragmentHolder getImageHolder() {
        // Each call returns a new FragmentHolder that wraps this fragment.
        return new FragmentHolder(this);
    }
}
