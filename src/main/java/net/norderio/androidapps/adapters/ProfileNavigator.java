/*
 * Switches a ProfileFragment's content among five child fragments (overview, posts, followers,
 * following, medals) for one user when a ProfileBar item is chosen. Each child is created lazily,
 * retained, and given the profile and user id. It is then swapped into profile_fragment_container
 * through the profile's child fragment manager. Tabs whose feature flag is off fall back to the
 * overview. Each shown tab is tracked under a screen name built from the user id, or "me" for the
 * signed-in user, and construction already shows the first tab.
 */
package net.norderio.androidapps.adapters;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.ui.custom_views.ProfileBar;
import net.norderio.androidapps.ui.fragments.ProfileFragment;
import net.norderio.androidapps.ui.fragments.ProfileMainFragment;
import net.norderio.androidapps.ui.fragments.ProfileMedalsFragment;
import net.norderio.androidapps.ui.fragments.ProfilePostsFragment;
import net.norderio.androidapps.ui.fragments.ProfileUsersFragment;

public class ProfileNavigator {
    private final ProfileFragment profile;
    private final ProfileBar bar;
    private final String userId;
    /**
     * Fixed at construction; puts "me" rather than the id into tracked screen names.
     */
    private final boolean isOwnProfile;
    /**
     * -1 only until the constructor's first selectTab.
     */
    private int currentTab = -1;

    private ProfileMainFragment overviewFragment;
    private ProfilePostsFragment postsFragment;
    private ProfileUsersFragment followingFragment;
    private ProfileUsersFragment followersFragment;
    private ProfileMedalsFragment medalsFragment;

    public ProfileNavigator(ProfileFragment profile, ProfileBar bar, String userId) {
        this.profile = profile;
        this.bar = bar;
        this.userId = userId;
        this.isOwnProfile = UserSession.isCurrentUser(userId);
        bar.setListener(new ProfileBar.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int tab) {
                selectTab(tab, true);
            }
        });
        // currentTab is still -1 here, so this always opens the overview.
        selectTab(currentTab == -1 ? 0 : currentTab, false);
    }

    public int getCurrentTab() {
        return currentTab;
    }

    public ProfileUsersFragment getFollowersFragment() {
        return followersFragment;
    }

    public ProfileUsersFragment getFollowingFragment() {
        return followingFragment;
    }

    public ProfileMainFragment getOverviewFragment() {
        return overviewFragment;
    }

    public ProfilePostsFragment getPostsFragment() {
        return postsFragment;
    }

    /**
     * Bar selections pass force true, but only the posts tab uses it, scrolling to the top when
     * selected again; the other tabs are replaced even when already shown.
     */
    private void selectTab(int tab, boolean force) {
        // Tabs of disabled features fall back to the overview
        if ((!AppApplication.isFeatureEnabled("follow") && (tab == 2 || tab == 3)) ||
            (!AppApplication.isFeatureEnabled("medals") && tab == 4))
            tab = 0;
        // Highlights after the fallback, so with follow disabled a tap on tab 2 lights tab 0.
        bar.highlightTab(tab);
        switch (tab) {
            case 0:
                if (overviewFragment == null) {
                    overviewFragment = new ProfileMainFragment();
                    overviewFragment.setRetainInstance(true);
                    overviewFragment.setProfile(profile, userId);
                }
                // commit queues the transaction rather than running it at once.
                androidx.fragment.app.FragmentTransaction overviewTransaction = profile.getChildFragmentManager().beginTransaction();
                overviewTransaction.replace(R.id.profile_fragment_container, overviewFragment);
                overviewTransaction.commit();
                // For example, user 42's overview is tracked as "Profile/42" and the own profile
                // as "Profile/me".
                AppApplication.trackScreen("Profile/" + (isOwnProfile ? "me" : userId));
                break;

            case 1:
                if (force && currentTab == tab && postsFragment != null) {
                    postsFragment.scrollToTop();
                } else {
                    if (postsFragment == null) {
                        postsFragment = new ProfilePostsFragment();
                        postsFragment.setRetainInstance(true);
                        postsFragment.setProfile(profile, userId);
                    }
                    androidx.fragment.app.FragmentTransaction transaction = profile.getChildFragmentManager().beginTransaction();
                    transaction.replace(R.id.profile_fragment_container, postsFragment);
                    transaction.commit();
                    AppApplication.trackScreen("Profile/" + (isOwnProfile ? "me" : userId) + "/posts");
                }
                break;

            case 2:
                if (followersFragment == null) {
                    followersFragment = new ProfileUsersFragment();
                    followersFragment.setRetainInstance(true);
                    // Same class as the following tab, told apart only by the "followers"
                    // argument.
                    followersFragment.init(profile, userId, "followers");
                }
                androidx.fragment.app.FragmentTransaction transaction = profile.getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.profile_fragment_container, followersFragment);
                transaction.commit();
                AppApplication.trackScreen("Profile/" + (isOwnProfile ? "me" : userId) + "/followers");
                break;

            case 3:
                if (followingFragment == null) {
                    followingFragment = new ProfileUsersFragment();
                    followingFragment.setRetainInstance(true);
                    followingFragment.init(profile, userId, "following");
                }
                androidx.fragment.app.FragmentTransaction followingTransaction = profile.getChildFragmentManager().beginTransaction();
                followingTransaction.replace(R.id.profile_fragment_container, followingFragment);
                followingTransaction.commit();
                AppApplication.trackScreen("Profile/" + (isOwnProfile ? "me" : userId) + "/following");
                break;

            case 4:
                if (medalsFragment == null) {
                    medalsFragment = new ProfileMedalsFragment();
                    medalsFragment.setRetainInstance(true);
                    medalsFragment.setProfile(profile, userId);
                }
                androidx.fragment.app.FragmentTransaction medalsTransaction = profile.getChildFragmentManager().beginTransaction();
                medalsTransaction.replace(R.id.profile_fragment_container, medalsFragment);
                medalsTransaction.commit();
                AppApplication.trackScreen("Profile/" + (isOwnProfile ? "me" : userId) + "/medals");
                break;
        }
        // Records the tab after the fallback.
        currentTab = tab;
    }

    /**
     * Only drops the references. Fragments already in the container stay and currentTab is kept,
     * so the next selection builds fresh instances.
     */
    public void reset() {
        overviewFragment = null;
        postsFragment = null;
        followingFragment = null;
        followersFragment = null;
        medalsFragment = null;
    }
}
