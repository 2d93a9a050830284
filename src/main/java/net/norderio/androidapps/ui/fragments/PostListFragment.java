/*
 * Shows the feed as a scrolling list with pull-to-refresh, an empty/error panel and image
 * preloading, and routes every tap in the list to presenters or to other screens. onCreateView
 * builds the adapter and scroll handling first. onActivityCreated then takes the launch and follow
 * presenters from the hosting MainActivity and creates the timeline, location and contacts
 * presenters. TimelinePresenter loads posts and sends results back through appendItems,
 * setFeedItems and setActivityTitle, while the adapter's callbacks end in presenter calls or
 * activity launches. The friends-only filter is a boolean kept under "timeline_only_friends" in
 * the "user" shared preferences.
 */
package net.norderio.androidapps.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.util.FixedPreloadSizeProvider;

import java.util.ArrayList;
import java.util.Date;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.adapters.FeedAdapter;
import net.norderio.androidapps.adapters.FriendsFeedAdapter;
import net.norderio.androidapps.adapters.UsersContactsAdapter;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.data.net.user.InviteUserParser;
import net.norderio.androidapps.definition.IntegerList;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.definition.ShareParams;
import net.norderio.androidapps.definition.User;
import net.norderio.androidapps.definition.UserProfile;
import net.norderio.androidapps.dialogs.SavedPostsDialogFragment;
import net.norderio.androidapps.presenter.ContactsPresenter;
import net.norderio.androidapps.presenter.FollowPresenter;
import net.norderio.androidapps.presenter.LaunchPresenter;
import net.norderio.androidapps.presenter.LocationPresenter;
import net.norderio.androidapps.presenter.TimelinePresenter;
import net.norderio.androidapps.ui.activities.BaseActivity;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.activities.InviteFriendsActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.SearchActivity;
import net.norderio.androidapps.ui.activities.UserActivity;
import net.norderio.androidapps.ui.custom_views.ContactView;
import net.norderio.androidapps.ui.custom_views.CustomVideoView;
import net.norderio.androidapps.util.FragmentHolder;
import net.norderio.androidapps.util.ProgressHelper;
import net.norderio.androidapps.util.ShareHelper;
import net.norderio.androidapps.viewholders.PostHolder;

public class PostListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        FeedAdapter.FeedItemListener,
        UsersContactsAdapter.ContactActionListener, ContactsPresenter.ContactsListener, FollowPresenter.FollowStateListener {

    /**
     * Whether the first row is completely visible; kept equal to the swipe layout's enabled state
     * by the scroll listener and starts false.
     */
    private boolean atTop;
    private RecyclerView listView;
    private SwipeRefreshLayout swipeLayout;
    private TimelinePresenter timelinePresenter;
    private FollowPresenter followPresenter;
    private FriendsFeedAdapter adapter;
    /**
     * Assigned in onActivityCreated from MainActivity; the share, vote, like and related-video
     * callbacks depend on that step having run.
     */
    private LaunchPresenter launchPresenter = null;
    private LocationPresenter locationPresenter;
    private ContactsPresenter contactsPresenter;

    public PostListFragment() {
        // Set in the constructor so the fragment takes part in the options menu from the moment it
        // is created.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {

        // The adapter index is rebuilt on pause, stop and destroy alike; the null check covers the
        // fragment being torn down before onCreateView ran.
        if (adapter != null)
            adapter.rebuildIndex();
        super.onDestroy();
    }

    @Override
    public void onPause() {

        if (adapter != null)
            adapter.rebuildIndex();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // timelinePresenter exists here because onActivityCreated runs before onResume; the
        // adapter refresh then redraws changes made while the fragment was paused.
        timelinePresenter.loadIfNeeded();

        if (adapter != null)
            adapter.refresh();
    }

    @Override
    public void onStop() {
        if (adapter != null)
            adapter.rebuildIndex();
        // Cancels the running timeline load so it does not deliver results to a stopped fragment.
        timelinePresenter.cancelTask();
        super.onStop();
    }

    @Override
    public void setActivityTitle(String title) {
        swipeLayout.setRefreshing(false);
        swipeLayout.setVisibility(View.GONE);
        rootView.findViewById(R.id.loading).setVisibility(View.GONE);

        rootView.findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
        if (title.isEmpty())
            ((TextView) rootView.findViewById(R.id.empty_layout_text)).setText(R.string.error_loading_posts);
        else
            ((TextView) rootView.findViewById(R.id.empty_layout_text)).setText(title);
    }

    public void setRefreshing(boolean refreshing) {
        swipeLayout.setRefreshing(refreshing);
    }

    @Override
    public void onClick(View view) {
        // Retry button on the empty panel: swaps it for the loading view and reloads. Clicks on
        // the panel itself reach this method too, but their id does not match, so they do nothing.
        if (view.getId() == R.id.empty_layout_button) {
            rootView.findViewById(R.id.empty_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
            timelinePresenter.loadData();
        }
    }

    @Override
    public void onError() {
        ProgressHelper.dismissProgressDialog();
    }

    public void reset() {
        if (adapter != null) {
            // Clears the adapter's own item list in place and redraws, leaving an empty list in
            // the view.
            adapter.getItems().clear();
            adapter.refresh();
        }
    }

    public void requestPosts() {
        // The progress dialog opened here is closed by onContactsLoaded or onError, because this
        // fragment is passed as the contacts listener.
        ProgressHelper.showProgressDialog(getActivity(), R.string.generic_loading);
        contactsPresenter.fetchContacts(this);
    }

    public LocationPresenter getLocationPresenter() {
        return locationPresenter;
    }

    public ArrayList<Post2> getListItems() {
        // Returns the adapter's item list or null before onCreateView; reset and appendItems
        // change this same list directly.
        return adapter != null ? adapter.getItems() : null;
    }

    public ArrayList<UserProfile> getTimelineItems() {
        return adapter != null ? adapter.getSuggestedUsers() : null;
    }

    public void scrollToTop() {
        listView.scrollToPosition(0);
    }

    public void openInviteFriends() {
        if (getActivity() == null)
            return;

        Intent intent = new Intent(getActivity(), InviteFriendsActivity.class);
        getActivity().startActivity(intent);
    }

    public void reloadPosts() {
        timelinePresenter.loadComments();
    }

    public boolean toggleOnlyFriends() {
        // Inverts the stored flag, e.g. a stored false becomes true, applies it to the presenter
        // with the second argument true, then saves it and returns the new value.
        boolean onlyFriends = !getActivity().getSharedPreferences("user", Context.MODE_PRIVATE).getBoolean("timeline_only_friends", false);
        timelinePresenter.setRefresh(onlyFriends, true);

        getActivity().getSharedPreferences("user", Context.MODE_PRIVATE).edit().putBoolean("timeline_only_friends", onlyFriends).apply();

        return onlyFriends;
    }

    @Override
    public void onRefresh() {
        // Swipe refresh reloads the whole timeline and hides the ranking header.
        timelinePresenter.loadData();
        adapter.hideRankingHeader();
    }

    public void updateComments(int postId, int comments) {

        if (adapter == null)
            return;

        // Posts not found in the adapter are ignored; otherwise only the comment count changes
        // before the redraw.
        Post2 post = adapter.findItemById(postId);

        if (post != null) {
            post.setComments(comments);
            adapter.refresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_list, container, false);

        //obteniendo el swipe layout para hacer refresh de la lista
        swipeLayout = rootView.findViewById(R.id.swipable_refresh);
        //listener para refresh
        swipeLayout.setOnRefreshListener(this);
        //configuracion del indicador de refresco del layout
        swipeLayout.setColorSchemeResources(R.color.colorPrimaryDark);

        rootView.findViewById(R.id.empty_layout).setOnClickListener(this);
        rootView.findViewById(R.id.empty_layout_button).setOnClickListener(this);

        final Context context = rootView.getContext();
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

        //preparando el adaptador para usarse con el recycler view
        adapter = new FriendsFeedAdapter(this);
        //obteniendo el recycler view
        listView = rootView.findViewById(R.id.list);
        //configurando la lista
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(adapter);

        // Preloaded images are sized to the full screen width and three quarters of it in height,
        // e.g. 1080 px wide gives 1080×810, and preloading runs 10 items ahead.
        int width = getResources().getDisplayMetrics().widthPixels;
        FixedPreloadSizeProvider preloadSizeProvider = new FixedPreloadSizeProvider<>(width, (int)(width * 0.75));
        final RecyclerViewPreloader preloader = new RecyclerViewPreloader<>(Glide.with(this), adapter, preloadSizeProvider, 10);

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                preloader.onScrollStateChanged(recyclerView, newState);

                // Scroll state 1 marks that a fab toggle is pending for the next onScrolled; any
                // other state brings the fab back through animateFab(true, true).
                if (newState == 1)
                    pendingToggle = true;
                else if (getActivity() != null)
                    ((MainActivity)getActivity()).animateFab(true, true);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                preloader.onScrolled(recyclerView, dx, dy);

                if (getActivity() != null)
                    ((MainActivity)getActivity()).closeFabMenu();

                //si la lista se desplzo hacia arriba la ultima posicion
                if (dy > 0) {

                    // Positive dy: the presenter receives the first visible position, the visible
                    // child count and the total count so it can decide whether to load more.
                    timelinePresenter.onScroll(layoutManager.findFirstVisibleItemPosition(), layoutManager.getChildCount(), layoutManager.getItemCount());

                    // Any downward movement means the top row is no longer settled, so
                    // pull-to-refresh is turned off until the else branch turns it back on.
                    if (atTop) {
                        atTop = false;
                        swipeLayout.setEnabled(false);
                    }

                    // pendingToggle is used once per drag: dragging toward later rows calls
                    // animateFab(false, true), the else branch calls animateFab(true, false).
                    if (pendingToggle) {
                        ((MainActivity)getActivity()).animateFab(false, true);
                        pendingToggle = false;
                    }
                //si se desplaza hacia abajo la posicion inicial
                } else {

                    // Also reached with dy == 0. atTop is recomputed from the first completely
                    // visible position here, and refresh is enabled only when it is 0.
                    boolean newState =
                            (layoutManager.findFirstCompletelyVisibleItemPosition() == 0);

                    if (newState != atTop) {
                        atTop = newState;
                        swipeLayout.setEnabled(atTop);
                    }

                    if (pendingToggle) {
                        ((MainActivity)getActivity()).animateFab(true, false);
                        pendingToggle = false;
                    }
                }
            }
        });

        // Rankings are handed to the new adapter from the application-wide store each time the
        // view is built.
        adapter.setRankings(AppApplication.getRankings());

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both casts require the host to be MainActivity; launchPresenter and followPresenter are
        // shared with it rather than created here.
        launchPresenter = ((MainActivity) getActivity()).getLaunchPresenter();
        followPresenter = ((MainActivity) getActivity()).getFollowPresenter();
        timelinePresenter = new TimelinePresenter(this);
        locationPresenter = new LocationPresenter(getActivity());
        contactsPresenter = new ContactsPresenter(getActivity());

        // Contacts are fetched here only when permission is already granted; the result goes
        // straight into the adapter and errors are ignored, with no progress dialog, unlike
        // requestPosts.
        if (contactsPresenter.hasContactsPermission()) {
            contactsPresenter.fetchContacts(new ContactsPresenter.ContactsListener() {
                @Override
                public void onContactsLoaded(ArrayList<ShareParams> paramsList) {
                    if (adapter != null)
                        adapter.setContacts(paramsList);
                }

                @Override
                public void onError() {

                }
            });
        }

        // The saved friends-only choice is applied only once the session count reaches 10, and
        // with a false second argument, unlike toggleOnlyFriends.
        if (AppApplication.getSessionCount() >= 10) {
            boolean onlyFriends = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE).getBoolean("timeline_only_friends", false);
            timelinePresenter.setRefresh(onlyFriends, false);
        }
    }

    public void setFeedItems(ArrayList<UserProfile> items) {
        // Suggested users go into the adapter's own list, which getTimelineItems returns.
        if (adapter != null)
            adapter.addSuggestedUsers(items);
    }

    @Override
    public void openUrl(String url) {

        if (getActivity() == null)
            return;

        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void onCommentClick(int itemId) {

        AppApplication.trackEvent("List", "Go to related video");

        Intent intent = new Intent(getActivity(), FullPostActivity.class);
        intent.putExtra("postId", itemId);
        startActivity(intent);
    }

    @Override
    public void onShareClick(int itemId) {
        if (adapter != null)
            launchPresenter.showShareMenu(adapter.findItemById(itemId), 1);
    }

    @Override
    public void onMediaTap(int itemId, int itemVariation) {
        if (adapter != null)
            launchPresenter.vote(adapter.findItemById(itemId), itemVariation);
    }

    public void appendItems(ArrayList<Post2> items) {

        if (adapter == null)
            return;

        // The first batch swaps the loading and empty views for the list and goes through
        // setFriends; later batches are appended, e.g. 20 items then 20 more gives 40.
        if (adapter.getItems().isEmpty()) {
            rootView.findViewById(R.id.loading).setVisibility(View.GONE);
            rootView.findViewById(R.id.empty_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.swipable_refresh).setVisibility(View.VISIBLE);
            adapter.setFriends(items);
        } else {
            adapter.getItems().addAll(items);
            adapter.refresh();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Permission results are matched by request code: 749 retries the location fetch, 754
        // reloads contacts, and any other code is ignored.
        if (requestCode == 749) {
            locationPresenter.fetchLocation();
        //solicitando contactos
        } else if (requestCode == 754) {
            if (contactsPresenter != null)
                contactsPresenter.loadContacts();
        }
    }

    /**
     * Epoch milliseconds of the last opened post; starting at 0 lets the first tap through.
     */
    private long lastClickTime = 0;
    /**
     * Set when a drag starts and cleared after the next onScrolled applies the fab animation.
     */
    private boolean pendingToggle = false;

    @Override
    public void onItemSelected(int itemId, boolean focusComments) {

        if (getActivity() == null)
            return;

        ((MainActivity)getActivity()).closeFabMenu();

        long nowTime = new Date().getTime();

        // Debounce: taps within 1000 ms of the last opened post are dropped. lastClickTime moves
        // only when a screen is actually opened, e.g. a tap at 0 ms opens, 800 ms is dropped, 1200
        // ms opens. closeFabMenu still runs for dropped taps.
        if (nowTime - lastClickTime <= 1000)
            return;

        Intent intent = new Intent(getActivity(), FullPostActivity.class);
        intent.putExtra("postId", itemId);
        intent.putExtra("goToComments", focusComments);
        // Started from the activity, so the result for code 7669 goes to the activity's
        // onActivityResult, not this fragment's.
        getActivity().startActivityForResult(intent, 7669);

        lastClickTime = nowTime;
    }

    /**
     * Only posts held by the adapter are updated.
     */
    public void updateLikeState(int postId, boolean status) {

        if (adapter == null)
            return;

        Post2 post = adapter.findItemById(postId);

        if (post != null) {
            post.setLiking(status);

            // The count moves by one in the direction of the new state, e.g. 5 likes become 6 on
            // true and 4 on false.
            if (status)
                post.setLikes(post.getLikes() + 1);
            else
                post.setLikes(post.getLikes() - 1);

            adapter.refresh();
        }
    }

    @Override
    public void onLikeClick(int itemId, final PostHolder holder) {
        // Likes are dropped while the timeline is loading.
        if (!timelinePresenter.isLoading())
            launchPresenter.like(itemId, holder, 1);
    }

    @Override
    public void openSearch(String tag) {
        if (getActivity() == null)
            return;

        Intent intent = new Intent(getActivity(), SearchActivity.class);
        intent.putExtra("query", tag);
        getActivity().startActivityForResult(intent, 7669);
    }

    @Override
    public void onVideoEvent(int itemId, int event) {
        if (adapter != null)
            launchPresenter.performShare(adapter.findItemById(itemId), event, 1);
    }

    @Override
    public void onSaveClick(int itemId) {
        SavedPostsDialogFragment.showSavedPosts((BaseActivity) getActivity(), itemId);
        AppApplication.trackEvent("List", "Save");
    }

    public void onLocationReceived(Location location) {
        // Suggested users are cleared before the nearby load so the new results do not mix with
        // old ones.
        ProgressHelper.showProgressDialog(getActivity(), R.string.generic_loading);

        if (getTimelineItems() != null)
            getTimelineItems().clear();

        timelinePresenter.loadNearby(location);
    }

    public void updatePost(int id, int vote, IntegerList votes) {
        if (adapter == null)
            return;

        Post2 post = adapter.findItemById(id);

        if (post != null) {
            post.setUserVote(vote);
            post.setVotes(votes);
            adapter.refresh();
        }
    }

    @Override
    public void onFollowChanged(String id, boolean following, int action) {
        if (adapter != null)
            adapter.setFollowState(id, following);
    }

    @Override
    public void onUserIdAction(String idUser) {

        if (getActivity() == null)
            return;

        // The signed-in user's own id opens MainActivity on tab 4; any other id opens UserActivity
        // with the id passed as "nick".
        if (UserSession.isCurrentUser(idUser)) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.putExtra("tab", 4);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), UserActivity.class);
            intent.putExtra("nick", idUser);
            getActivity().startActivityForResult(intent, 7669);
            AppApplication.trackEvent("List", "Go to user");
        }
    }

    @Override
    public void onFollowClick(User user) {
        // A follow from a list item always uses action 10, while onUserAction passes the caller's
        // action through.
        followPresenter.requestFollow(user, 10);
    }

    @Override
    public FragmentHolder getImageHolder() {
        // Creates a new holder around this fragment on every call.
        return new FragmentHolder(this);
    }

    @Override
    public void onUserAction(User user, int action) {
        followPresenter.requestFollow(user, action);
    }

    @Override
    public void onVideoReady(int itemId, CustomVideoView videoView) {
        launchPresenter.requestRelatedVideo(itemId, videoView);
    }

    @Override
    public void onContactsLoaded(ArrayList<ShareParams> paramsItems) {
        //ya se obtuvo la lista de contactos
        adapter.setContacts(paramsItems);
        // Closes the dialog opened by requestPosts.
        ProgressHelper.dismissProgressDialog();
    }

    public void inviteContact(ShareParams shareParams, final ContactView contactView) {

        // With a subject, the invite goes through contactsPresenter and the contact view is marked
        // from the callback. Without one, a WhatsApp share is opened and the view is marked
        // invited at once, whether or not a message is sent.
        if (shareParams.getSubject() != null) {
            contactsPresenter.fetchRemoteList(shareParams.getSubject(), new InviteUserParser.InviteUserCallback() {
                @Override
                public void onInvited() {
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), R.string.contacts_invite_success, Toast.LENGTH_LONG).show();
                    contactView.showSuccess();
                }

                @Override
                public void onInviteError(String message) {
                    // Loading stops on error so the contact can be tried again, and the message is
                    // shown only while attached.
                    contactView.hideLoading();

                    if (getActivity() != null)
                        ((BaseActivity)getActivity()).showErrorText(message);
                }
            });

            AppApplication.trackEvent("List", "Invite Contact", "Invite mail");

        } else {
            ShareHelper.shareWhatsApp(getActivity(), null, shareParams.getText());
            AppApplication.trackEvent("List", "Invite Contact", "Invite Whatsapp");
            contactView.showSuccess();
        }
    }

    public void discardInvite(ShareParams shareParams) {
        // The presenter records the discard first, then the contact is removed from the adapter's
        // list.
        contactsPresenter.discardContact(shareParams);

        if (adapter != null) {
            adapter.removeContact(shareParams);
        }

        AppApplication.trackEvent("List", "Invite Contact", "Discard");
    }
}
