/*
 * Loads the full badge list from the local database once, then marks the badges a user has earned
 * when the medals request returns and passes the list and profile counts to ProfileMedalsFragment.
 * getItems exposes the list only after a successful load.
 */
package net.norderio.androidapps.presenter;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.data.database.AppDatabase;
import net.norderio.androidapps.data.net.user.MedalsParser;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.UserProfile;
import net.norderio.androidapps.ui.fragments.ProfileMedalsFragment;

public class MedalsPresenter extends AsyncPresenter implements MedalsParser.MedalsCallback {

	private final ProfileMedalsFragment view;
	private final String username;
	private boolean loaded = false;
	private final ArrayList<Badge> medals;

	public MedalsPresenter(ProfileMedalsFragment view, String username) {
		this.view = view;
		this.username = username;

		medals = AppDatabase.getMedals(AppApplication.getContext());
	}

	@Override
	public void onMedals(ArrayList<Integer> medalIds, UserProfile profile) {
		// For each earned id the first badge with that id is marked selected; ids with no matching
		// badge are ignored.
		for (Integer id : medalIds)
			for (Badge badge : medals)
				if (badge.getId() == id) {
					badge.setSelected(true);
					break;
				}

		loaded = true;
		view.showMedals(medals);

		view.getProfileBar().setNumPosts(profile.getPostsCount());
		view.getProfileBar().setNumFollowers(profile.getFollowersCount());
		view.getProfileBar().setNumFollowing(profile.getFollowingCount());
		view.getProfileBar().setNumMedals(profile.getMedalsCount());

		task = null;
	}

	@Override
	public void onMedalsError(String result) {
		view.setActivityTitle(result);
		task = null;
	}

	public void onItemClick(int position) {
		// position indexes the full medals list, earned or not.
		view.showMedalDialog(medals.get(position));

		AppApplication.trackEvent(UserSession.isCurrentUser(username) ? "Profile" : "User", "Medals");
	}

	@Override
	public void loadData() {
		view.setRefreshing(true);
		cancelTask();
		// Clearing loaded makes getItems return null until this request succeeds.
		loaded = false;

		task = new MedalsParser(this, username);
		task.execute();
	}

	public ArrayList<Badge> getItems() {
		return loaded ? medals : null;
	}
}
