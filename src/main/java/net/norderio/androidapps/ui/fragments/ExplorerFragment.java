/*
 * Shows a vertical feed of Post2 items in a RecyclerView driven by FeedAdapter, with a filter
 * panel backed by FilterAdapter that a tap or fling on the filters button opens and closes.
 * onCreate builds three presenters: NavigatorPresenter gets sort, search and scroll requests,
 * while LaunchPresenter and FollowPresenter are bound to the host activity and receive the feed
 * item callbacks. Results come back through public methods such as onFiltersLoaded, addPosts,
 * onLikeChanged, onCommentUpdated and onFollowChanged, which patch the matching posts and refresh
 * the adapter. Both adapters and all views are created in onCreateView, so the methods that touch
 * them need the view to exist first.
 */
package net.norderio.androidapps.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.util.FixedPreloadSizeProvider;
import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.adapters.FeedAdapter;
import net.norderio.androidapps.adapters.FilterAdapter;
import net.norderio.androidapps.dialogs.SavedPostsDialogFragment;
import net.norderio.androidapps.presenter.FollowPresenter;
import net.norderio.androidapps.presenter.LaunchPresenter;
import net.norderio.androidapps.presenter.NavigatorPresenter;
import net.norderio.androidapps.viewholders.PostHolder;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.definition.IntegerList;
import net.norderio.androidapps.definition.Poll;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.definition.User;
import net.norderio.androidapps.ui.activities.ActionResultActivity;
import net.norderio.androidapps.ui.activities.BaseActivity;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.SearchActivity;
import net.norderio.androidapps.ui.activities.UserActivity;
import net.norderio.androidapps.ui.custom_views.CustomVideoView;
import net.norderio.androidapps.util.FragmentHolder;
import net.norderio.androidapps.util.ProgressHelper;

public class ExplorerFragment extends BaseFragment implements FeedAdapter.FeedItemListener,
		LaunchPresenter.PostActionsCallback, FollowPresenter.FollowStateListener {

    /**
     * The feed list; its LinearLayoutManager is captured by the scroll listener to report
     * positions.
     */
    private RecyclerView postsList;
	private NavigatorPresenter postsPresenter;
	private LaunchPresenter actionPresenter;
	private FollowPresenter votePresenter;
	private FeedAdapter postsAdapter;
	private FilterAdapter filtersAdapter;
	private View filtersLayout;
	/**
	 * Written only by the scroll listener: any downward scroll clears it, and any other scroll
	 * sets it to whether row 0 is completely visible.
	 */
	private boolean atTop = false;
	/**
	 * Tracks the panel state as last set by setFiltersVisible; handleBack and the gesture listener
	 * read it to pick which way to toggle.
	 */
	private boolean filtersVisible = false;
	/**
	 * A category waiting for a selected filter, or -1 for none; setCategory fills it and
	 * onFiltersLoaded consumes it.
	 */
	private int pendingCategory = -1;

	@Override
	public void onDestroy() {
		// postsAdapter is only created in onCreateView, so the check covers a fragment destroyed
		// before its view was built.
		if (postsAdapter != null)
			postsAdapter.resumeHolder();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (postsAdapter != null)
			postsAdapter.resumeHolder();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// postsPresenter is set in onCreate, which always runs before onResume, so it needs no
		// null check here.
		postsPresenter.reloadIfEmpty();
		if (postsAdapter != null)
			postsAdapter.refresh();
	}

	@Override
	public void onStop() {
		if (postsAdapter != null)
			postsAdapter.resumeHolder();
		// The adapter is paused before the presenter, and super.onStop() runs last.
		postsPresenter.refresh();
		super.onStop();
	}

	public void setCategory(int categoryId) {
		// -1 means no category and is ignored. For example, setCategory(5) with the filter "top"
		// selected calls select("top", 5); with no filter selected, 5 is parked until
		// onFiltersLoaded.
		if (categoryId != -1) {
			// filtersAdapter comes from onCreateView, so this must not run before the view exists.
			Poll selectedFilter = filtersAdapter.getSelectedFilter();
			if (selectedFilter != null) {
				postsPresenter.select(selectedFilter.getName(), categoryId);
			} else {
				pendingCategory = categoryId;
			}
		}
	}

	public void setFiltersVisible(boolean visible) {
		filtersLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		// Scrolls the list back to the first filter each time the panel opens.
		if (visible)
			((RecyclerView) filtersLayout.findViewById(R.id.filters_list)).scrollToPosition(0);
		filtersVisible = visible;
		((TextView) rootView.findViewById(R.id.filters_button_label)).setText(visible ? R.string.navigator_hide_filters : R.string.navigator_show_filters);
	}

	/**
	 * Back first closes an open filter panel; returns true when it did.
	 */
	public boolean handleBack() {
		if (filtersVisible) {
			setFiltersVisible(false);
			return true;
		}
		return false;
	}

	public void setLoading(boolean show) {
		rootView.findViewById(R.id.loading).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void clearPosts() {
		if (postsAdapter != null) {
			// getItems() returns the adapter's own list, so it is cleared in place and then
			// redrawn.
			postsAdapter.getItems().clear();
			postsAdapter.refresh();
		}
	}

	public ArrayList<Post2> getPosts() {
		// Returns null until onCreateView has built the adapter.
		return (postsAdapter != null) ? postsAdapter.getItems() : null;
	}

	public NavigatorPresenter getPresenter() {
		return postsPresenter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		postsPresenter = new NavigatorPresenter(this);
		// Casts getActivity() to ActionResultActivity; any other type throws ClassCastException.
		actionPresenter = new LaunchPresenter((ActionResultActivity) getActivity());
		votePresenter = new FollowPresenter((ActionResultActivity) getActivity());
	}

	public void loadPosts(String sort, int page) {
		// The sort string goes in the same first slot that setCategory fills with the selected
		// filter's name.
		postsPresenter.select(sort, page);
	}

	public void loadSearchPosts(String query, int page) {
		// Search goes through deselect rather than select, with the same query-and-page argument
		// order.
		postsPresenter.deselect(query, page);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_explorer, container, false);
        postsList = rootView.findViewById(R.id.posts_list);

        Context ctx = getContext();
        final LinearLayoutManager layoutManager = new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false);
        postsList.setLayoutManager(layoutManager);

		postsAdapter = new FeedAdapter(this);
        postsList.setAdapter(postsAdapter);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		// The preload target keeps a 4:3 ratio at full screen width; for example, a 1080 px wide
		// screen gives 1080 x 810.
		int height = (int) (width * 0.75);
		FixedPreloadSizeProvider sizeProvider = new FixedPreloadSizeProvider<>(width, height);

		// Glide preloads images for up to 10 items ahead of the visible ones, using the adapter as
		// both model and request provider.
		final RecyclerViewPreloader preloader = new RecyclerViewPreloader<>(Glide.with(this), postsAdapter, sizeProvider, 10);
		// The preloader is not registered as a listener itself, so both scroll events are
		// forwarded to it from here.
		postsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				preloader.onScrollStateChanged(recyclerView, newState);
			}
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				preloader.onScrolled(recyclerView, dx, dy);
				// Only downward scrolls feed postsPresenter.onScroll, with first visible position,
				// visible child count and total count; for example 15, 5 and 20 when near the end
				// of a 20-item page.
				if (dy > 0) {
					postsPresenter.onScroll(layoutManager.findFirstVisibleItemPosition(), layoutManager.getChildCount(), layoutManager.getItemCount());
					if (atTop) atTop = false;
				} else {
					// atTop becomes true exactly when the first row is completely visible.
					boolean top = layoutManager.findFirstCompletelyVisibleItemPosition() == 0;
					if (top != atTop) atTop = top;
				}
			}
		});

		// Filters
		filtersLayout = rootView.findViewById(R.id.filters_layout);
		filtersAdapter = new FilterAdapter(this);
		RecyclerView filtersList = filtersLayout.findViewById(R.id.filters_list);
		Context context = getContext();
		filtersList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
		filtersList.setAdapter(filtersAdapter);

		// One detector is shared by the filters button and the panel's bottom strip, so both
		// respond to taps and flings the same way.
		final FilterGestureListener filterListener = new FilterGestureListener();
		final GestureDetector detector = new GestureDetector(context, filterListener);
		rootView.findViewById(R.id.filters_button).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				detector.onTouchEvent(event);
				// Consuming every event keeps the button receiving the whole gesture from down to
				// up, which the detector needs to recognise taps and flings.
				return true;
			}
		});

		filtersLayout.findViewById(R.id.filters_layout_bottom).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				detector.onTouchEvent(event);
				return true;
			}
		});

        return rootView;
	}

	@Override
	public void openUrl(String url) {
		// Lets the system choose an app to handle the parsed URL.
		getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public void updateCommentCount(int postId, int count) {
		if (postsAdapter == null) return;
		// Writes the new count to the post findItemById returns and to the first list entry with the
		// same id.
		Post2 post = postsAdapter.findItemById(postId);
		// An unknown postId leaves the list untouched and skips the refresh.
		if (post != null) {
			post.setComments(count);
			for (Post2 posts : postsAdapter.getItems()) {
				if (posts.getId() == post.getId()) {
					posts.setComments(count);
					break;
				}
			}
			postsAdapter.refresh();
		}
	}

	@Override
	public void onCommentClick(int post_id) {
		AppApplication.trackEvent("List", "Go to related video");
		Intent intent = new Intent(getActivity(), FullPostActivity.class);
		intent.putExtra("postId", post_id);
		// Goes through BaseFragment.startActivity as a plain start, unlike onItemSelected, which
		// waits for a result.
		startActivity(intent);
	}

	public void addPosts(ArrayList<Post2> posts) {
		if (postsAdapter != null) {
			// Appends to the end of the current list; clearPosts must run first to replace a page
			// rather than extend it.
			postsAdapter.getItems().addAll(posts);
			postsAdapter.refresh();
		}
	}

	@Override
	public void onShareClick(int post_id) {
		if (postsAdapter != null) {
			// The post is looked up by id here, so the callback only needs the id from the view
			// holder.
			actionPresenter.showShareMenu(postsAdapter.findItemById(post_id), 1);
		}
	}

	@Override
	public void onMediaTap(int postId, int currentIndex) {
		if (postsAdapter != null) {
			actionPresenter.vote(postsAdapter.findItemById(postId), currentIndex);
		}
	}

	@Override
	public void onLikeChanged(int postId, boolean liked) {
		if (postsAdapter == null) return;
		Post2 post = postsAdapter.findItemById(postId);
		if (post != null) {
			post.setLiking(liked);
			// The count moves by one from the stored value; for example, 7 likes with liked = true
			// becomes 8, and the new count and flag are then copied to the first list entry with
			// the same id.
			if (liked)
				post.setLikes(post.getLikes() + 1);
			else
				post.setLikes(post.getLikes() - 1);
			for (Post2 posts : postsAdapter.getItems()) {
				if (posts.getId() == post.getId()) {
					posts.setLikes(post.getLikes());
					posts.setLiking(post.isLiking());
					break;
				}
			}
			postsAdapter.refresh();
		}
	}

	public void onFiltersLoaded(ArrayList<Poll> filters, Poll selectedFilter, ArrayList<Post2> featuredPosts) {
		// Filters can arrive before the view exists; in that case the whole result is dropped,
		// including any parked category.
		if (filtersAdapter == null || postsAdapter == null) return;
		filtersAdapter.setFilters(filters, selectedFilter);
		// With no featured posts, the panel becomes the whole screen: shown inline with no
		// background and no bottom strip, while the feed and the toggle button are hidden.
		// featuredPosts must not be null.
		if (featuredPosts.isEmpty()) {
			filtersLayout.setVisibility(View.VISIBLE);
			filtersLayout.setBackground(null);
			filtersLayout.findViewById(R.id.filters_layout_bottom).setVisibility(View.GONE);
			filtersAdapter.setPopupStyle(false);
			postsList.setVisibility(View.GONE);
			rootView.findViewById(R.id.filters_button).setVisibility(View.GONE);
		} else {
			// Otherwise the feed is replaced by the featured posts and scrolled to the top, and
			// the panel is styled as a popup over it; its visibility is left as it was.
			postsAdapter.getItems().clear();
			postsAdapter.getItems().addAll(featuredPosts);
			postsAdapter.refresh();
			postsList.setVisibility(View.VISIBLE);
			postsList.scrollToPosition(0);
			filtersLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.popupFiltersBackground));
			filtersLayout.findViewById(R.id.filters_layout_bottom).setVisibility(View.VISIBLE);
			filtersAdapter.setPopupStyle(true);
			rootView.findViewById(R.id.filters_button).setVisibility(View.VISIBLE);
		}
		// Applies a parked category. If a filter still isn't selected, setCategory parks it again.
		if (pendingCategory != -1) {
			int category = pendingCategory;
			// Cleared before the call so that setCategory can park the value again without it
			// being applied twice.
			pendingCategory = -1;
			setCategory(category);
		}
	}

	@Override
	public void openSearch(String query) {
		Intent intent = new Intent(getActivity(), SearchActivity.class);
		intent.putExtra("query", query);
		// Uses the same request code as onUserIdAction and onItemSelected.
		getActivity().startActivityForResult(intent, 7669);
	}

	@Override
	public void onLikeClick(int post_id, PostHolder holder) {
		actionPresenter.like(post_id, holder, 1);
	}

	@Override
	public void onVideoEvent(int post_id, int action) {
		if (postsAdapter != null) {
			actionPresenter.performShare(postsAdapter.findItemById(post_id), action, 1);
		}
	}

	@Override
	public void onUserIdAction(String nick) {
		// Does nothing when getActivity() is null.
		if (getActivity() != null) {
			// Tapping your own nick opens MainActivity on tab 4 and finishes this screen instead
			// of opening a profile page.
			if (UserSession.isCurrentUser(nick)) {
				Intent i = new Intent(getActivity(), MainActivity.class);
				i.putExtra("tab", 4);
				getActivity().startActivity(i);
				getActivity().finish();
			} else {
				Intent intent = new Intent(getActivity(), UserActivity.class);
				intent.putExtra("nick", nick);
				getActivity().startActivityForResult(intent, 7669);
			}
			AppApplication.trackEvent("List", "Go to user");
		}
	}

	@Override
	public void onSaveClick(int post_id) {
		// Requires the host to be a BaseActivity; the dialog is keyed by the post id.
		SavedPostsDialogFragment.showSavedPosts((BaseActivity) getActivity(), post_id);
		AppApplication.trackEvent("List", "Save");
	}

	@Override
	public void onFollowClick(User user) {
		votePresenter.requestFollow(user, 10);
	}

	@Override
	public FragmentHolder getImageHolder() {
		// Each call wraps this fragment in a new holder.
		return new FragmentHolder(this);
	}

	@Override
	public void onItemSelected(int post_id, boolean goToComments) {
		if (getActivity() != null) {
			Intent i = new Intent(getActivity(), FullPostActivity.class);
			i.putExtra("postId", post_id);
			i.putExtra("goToComments", goToComments);
			getActivity().startActivityForResult(i, 7669);
			AppApplication.trackEvent("List", "Go to post");
		}
	}

	@Override
	public void onCommentUpdated(int postId, int vote, IntegerList agreeUsers) {
		// The progress dialog is closed before the adapter check, so it also closes when the view
		// is gone.
		ProgressHelper.dismissProgressDialog();
		if (postsAdapter == null) return;
		Post2 post = postsAdapter.findItemById(postId);
		if (post != null) {
			post.setUserVote(vote);
			post.setVotes(agreeUsers);
			for (Post2 posts : postsAdapter.getItems()) {
				if (posts.getId() == post.getId()) {
					posts.setUserVote(vote);
					posts.setVotes(agreeUsers);
					break;
				}
			}
			postsAdapter.refresh();
		}
	}

	@Override
	public void onFollowChanged(String userId, boolean following, int postId) {
		if (postsAdapter == null) return;
		// Updates every post by this user, not just postId. Each post must have a user with a
		// non-null nick.
		for (Post2 post : postsAdapter.getItems()) {
			// userId is compared with each post author's nick.
			if (post.getUser().getNick().equals(userId)) {
				post.getUser().setFollowing(following);
			}
		}
		postsAdapter.refresh();
	}

	@Override
	public void onVideoReady(int postId, CustomVideoView view) {
		// The request is forwarded with the view so the presenter can act on that player.
		actionPresenter.requestRelatedVideo(postId, view);
	}

	/**
	 * Only single taps and flings change the panel; the other callbacks return false or do
	 * nothing.
	 */
	private class FilterGestureListener implements GestureDetector.OnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// A tap always flips the panel without animation.
			setFiltersVisible(!filtersVisible);
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// An upward fling (end Y above start Y) collapses the panel. Every other fling expands
			// it.
			if (e2.getY() - e1.getY() < 0) {
				if (filtersVisible) {
					// Collapses by scaling the height from 1 to 0.1 over 300 ms; the panel is
					// hidden only when the animation ends, so it stays visible while it shrinks. A
					// fling in the direction of the current state does nothing.
					Animation a = new ScaleAnimation(1, 1, 1, 0.1f);
					a.setDuration(300);
					a.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							setFiltersVisible(false);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					});
					filtersLayout.startAnimation(a);
				}
			} else if (!filtersVisible) {
				Animation a = new ScaleAnimation(1, 1, 0.1f, 1);
				a.setDuration(300);
				a.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						// Expanding makes the panel visible as the animation starts, so the growth
						// from 0.1 to full height can be seen.
						setFiltersVisible(true);
					}

					@Override
					public void onAnimationEnd(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				filtersLayout.startAnimation(a);
			}
			return false;
		}
	}
}
