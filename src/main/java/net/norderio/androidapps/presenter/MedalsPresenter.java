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
		for (Integer id : medalIds)
			for (Badge badge : medals)
				if (badge.getId() == id) {
					badge.setSelected(true);
					break;
				}

		loaded = true;
		view.showMedals(medals);

		view.getProfileFragment().setNumPosts(profile.getPostsCount());
		view.getProfileFragment().setNumFollowers(profile.getFollowersCount());
		view.getProfileFragment().setNumFollowing(profile.getFollowingCount());
		view.getProfileFragment().setNumMedals(profile.getMedalsCount());

		task = null;
	}

	@Override
	public void onMedalsError(String result) {
		view.showError(result);
		task = null;
	}

	public void onMedalClicked(int position) {
		view.showMedalDialog(medals.get(position));

		AppApplication.trackEvent(UserSession.isNickname(username) ? "Profile" : "User", "Medals");
	}

	@Override
	public void loadData() {
		view.setLoading(true);
		cancelTask();
		loaded = false;

		task = new MedalsParser(this, username);
		task.execute();
	}

	public ArrayList<Badge> getMedals() {
		return loaded ? medals : null;
	}
}
