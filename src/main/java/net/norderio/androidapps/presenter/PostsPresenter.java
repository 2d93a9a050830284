/*
 * Pages through a user's posts for ProfilePostsFragment, appending each page to both a local list
 * and the view. loadData restarts at page 1, onScrolled requests the next page near the end of the
 * list, and the loading and exhausted flags stop overlapping or useless requests. On the user's
 * own profile each received page is also added to the Firebase on-device app index.
 */
package net.norderio.androidapps.presenter;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.Indexable;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.data.net.user.PostsParser;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.definition.UserProfile;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.fragments.ProfilePostsFragment;
import net.norderio.androidapps.util.CrashLogger;

public class PostsPresenter extends AsyncPresenter implements PostsParser.PostsCallback {

	private final ProfilePostsFragment view;
	private final String username;
	private final ArrayList<Post2> posts = new ArrayList<>();
	private boolean loading = false;
	private int page;
	/**
	 * Set when a page comes back empty; no more pages are requested until loadData resets it.
	 */
	private boolean exhausted = false;

	public PostsPresenter(ProfilePostsFragment view, String username) {
		this.view = view;
		this.username = username;
	}

	private void fetchPage() {
		loading = true;
		view.setRefreshing(true);

		// Calls the base cancelTask, not this class's override, so the loading flag just set stays
		// true.
		super.cancelTask();
		task = new PostsParser(this, username, page);
		task.execute();
	}

	@Override
	public void cancelTask() {
		super.cancelTask();
		// Clearing loading lets a later loadData start after a cancel.
		loading = false;
	}

	@Override
	public void onPosts(ArrayList<Post2> posts, UserProfile profile) {
		// The first page also refreshes the profile bar counts and clears posts the view still
		// shows.
		if (page == 1) {
			view.getProfileBar().setNumPosts(profile.getPostsCount());
			view.getProfileBar().setNumFollowers(profile.getFollowersCount());
			view.getProfileBar().setNumFollowing(profile.getFollowingCount());
			view.getProfileBar().setNumMedals(profile.getMedalsCount());

			view.clearPosts();
		}

		exhausted = posts.isEmpty();
		if (!exhausted) {
			this.posts.addAll(posts);
			view.showPosts(posts);
			// Own profile: add the posts to the on-device app index
			if (UserSession.isCurrentUser(username)) {
				ArrayList<Indexable> list = new ArrayList<>();
				for (Post2 post : posts) {
					list.add(
						new Indexable.Builder()
							.setName(post.getTitle())
							.setDescription(post.getDescription())
							.setUrl(post.getUrl())
							.build()
					);
				}
				Indexable[] postsIndexables = new Indexable[list.size()];
				list.toArray(postsIndexables);

				// This local task shadows the field, which is cleared at the end of the method.
				Task<Void> task = FirebaseAppIndex.getInstance().update(postsIndexables);
				task.addOnSuccessListener(new OnSuccessListener<Void>() {
					@Override
					public void onSuccess(Void aVoid) {
						CrashLogger.logMessage(Log.INFO, "App Indexing API: Successfully added user's posts to index");
					}
				});
				task.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						CrashLogger.logMessage(Log.ERROR, "App Indexing API: Failed to add user's posts to index");
					}
				});
			}
		}

		loading = false;
		view.setRefreshing(false);
		// posts here is the parameter, not the field, so the empty state shows only when the first
		// page itself returned nothing.
		if (page == 1 && posts.isEmpty())
			view.showEmptyState();

		task = null;
	}

	@Override
	public void onPostsError(String result) {
		// Stepping the page back makes the next scroll request the failed page again.
		--page;
		loading = false;
		view.setActivityTitle(result);
		task = null;
	}

	public void openPost(int id) {
		Intent intent = new Intent(view.getActivity(), FullPostActivity.class);
		intent.putExtra("postId", id);
		view.getActivity().startActivityForResult(intent, 7669);

		AppApplication.trackEvent(UserSession.isCurrentUser(username) ? "Profile" : "User", "Publications", "Go to post");
	}

	@Override
	public void loadData() {
		// Calls made while a page is loading are ignored.
		if (!loading) {
			posts.clear();
			exhausted = false;
			page = 1;
			fetchPage();
		}
	}

	public ArrayList<Post2> getPosts() {
		return posts;
	}

	public void onScrolled(int firstVisibleItem, int totalItemCount, int visibleItemCount) {
		// Load the next page once the list is within 5 items of its end
		if (!loading && !exhausted)
			if (firstVisibleItem + visibleItemCount >= totalItemCount - 5) {
				++page;
				fetchPage();
			}
	}
}
