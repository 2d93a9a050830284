/*
 * Switches the main screen's content among six top-level fragments when a tab in the MainBar is
 * tapped. Each fragment is built lazily, retained and kept in a field. It is then swapped into
 * fragment_container with a synchronous replace, after which the toolbar, app-bar elevation and
 * screen tracking are set for that tab. currentTab remembers the last shown tab, so restoreTab can
 * show it again. Tapping the current tab again scrolls the timeline, discover or notifications
 * list to the top instead of replacing it. reset drops every fragment and starts over on the
 * default tab.
 */
package net.norderio.androidapps.adapters;

import android.os.Build;
import android.view.View;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.custom_views.MainBar;
import net.norderio.androidapps.ui.fragments.DiscoverFragment;
import net.norderio.androidapps.ui.fragments.ExplorerFragment;
import net.norderio.androidapps.ui.fragments.NotLoggedInFragment;
import net.norderio.androidapps.ui.fragments.NotificationsFragment;
import net.norderio.androidapps.ui.fragments.PostListFragment;
import net.norderio.androidapps.ui.fragments.ProfileFragment;
import net.norderio.androidapps.util.PostFactory;

public class MainNavigator {
    private final MainActivity activity;
    private final MainBar bar;
    /**
     * -1 until a tab has been shown; afterwards it holds the tab actually shown, after any
     * logged-out redirect.
     */
    private int currentTab = -1;

    private PostListFragment timelineFragment;
    private DiscoverFragment discoverFragment;
    private NotificationsFragment notificationsFragment;
    private NotLoggedInFragment loggedOutFragment;
    private ProfileFragment profileFragment;
    private ExplorerFragment menuFragment;

    public MainNavigator(MainActivity activity, MainBar bar) {
        this.activity = activity;
        this.bar = bar;
        // Bar taps pass force true, which enables scroll-to-top when the current tab is selected
        // again.
        bar.setListener(new MainBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int tab) {
                selectTab(tab, true);
            }
        });
    }

    /**
     * Tabs 0 to 5 map to timeline, discover, notifications, the logged-out screen, profile and the
     * explorer menu; any other value shows no fragment but still updates the logo, bar, elevation
     * and currentTab.
     */
    public void selectTab(int tab, boolean force) {
        activity.getRootView().findViewById(R.id.toolbar_logo).setVisibility(View.VISIBLE);
        // Profile and notifications need a session; fall back to the logged-out screen
        if (!UserSession.isLoggedIn() && (tab == 4 || tab == 2))
            tab = 3;
        // Highlights the tab after the redirect, so a logged-out user tapping tab 2 sees tab 3
        // lit.
        bar.highlightTab(tab);
        // Default app-bar shadow of 4dp converted to pixels; the profile tab sets it back to 0
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            activity.findViewById(R.id.app_bar).setElevation(4 * AppApplication.getDensity());
        switch (tab) {
            case 0:
                // Reselection case: with currentTab 0, a bar tap on 0 scrolls the timeline.
                // restoreTab passes force false and so replaces it again instead.
                if (force && currentTab == tab && timelineFragment != null) {
                    timelineFragment.scrollToTop();
                } else {
                    if (timelineFragment == null) {
                        timelineFragment = new PostListFragment();
                        // Retained so the instance is not destroyed on configuration changes,
                        // matching the reference kept in this field.
                        timelineFragment.setRetainInstance(true);
                    }
                    androidx.fragment.app.FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_container, timelineFragment);
                    // Runs the replace at once, even after state is saved, so the fragment is
                    // already in place when the toolbar is updated.
                    transaction.commitNowAllowingStateLoss();
                    activity.updateToolbar(true, false);
                    AppApplication.trackScreen("Timeline");
                }

                break;

            case 1:
                if (force && currentTab == tab && discoverFragment != null) {
                    discoverFragment.scrollToTop();
                } else {
                    if (discoverFragment == null) {
                        discoverFragment = new DiscoverFragment();
                        discoverFragment.setRetainInstance(true);
                    }
                    androidx.fragment.app.FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_container, discoverFragment);
                    transaction.commitNowAllowingStateLoss();
                    activity.updateToolbar(true, false);
                    AppApplication.trackScreen("Discover");
                }
                break;

            case 2:
                if (force && currentTab == tab && notificationsFragment != null) {
                    notificationsFragment.scrollToTop();
                } else {
                    if (notificationsFragment == null) {
                        notificationsFragment = new NotificationsFragment();
                        notificationsFragment.setRetainInstance(true);
                    }
                    androidx.fragment.app.FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_container, notificationsFragment);
                    transaction.commitNowAllowingStateLoss();
                    activity.updateToolbar(true, false);
                    AppApplication.trackScreen("Notifications");
                }
                break;

            case 3:
                // The logged-out screen has no scroll-to-top branch and is replaced on every
                // selection, forced or not.
                if (loggedOutFragment == null) {
                    loggedOutFragment = new NotLoggedInFragment();
                    loggedOutFragment.setRetainInstance(true);
                }
                androidx.fragment.app.FragmentTransaction loginTransaction = activity.getSupportFragmentManager().beginTransaction();
                loginTransaction.replace(R.id.fragment_container, loggedOutFragment);
                loginTransaction.commitNowAllowingStateLoss();
                activity.updateToolbar(false, false);
                AppApplication.trackScreen("Profile/me/nologged");
                break;

            case 4:
                if (profileFragment == null) {
                    profileFragment = new ProfileFragment();
                    profileFragment.setRetainInstance(true);
                    // The nickname is read only when the fragment is created; reset clears the
                    // field, so a later selection picks up the current one.
                    profileFragment.setUsername(UserSession.getNickname());
                }
                androidx.fragment.app.FragmentTransaction profileTransaction = activity.getSupportFragmentManager().beginTransaction();
                profileTransaction.replace(R.id.fragment_container, profileFragment);
                profileTransaction.commitNowAllowingStateLoss();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    activity.findViewById(R.id.app_bar).setElevation(0);
                activity.updateToolbar(true, false);
                AppApplication.trackScreen("Profile/me");
                break;

            case 5:
                if (menuFragment == null) {
                    menuFragment = new ExplorerFragment();
                    menuFragment.setRetainInstance(true);
                }
                androidx.fragment.app.FragmentTransaction menuTransaction = activity.getSupportFragmentManager().beginTransaction();
                menuTransaction.replace(R.id.fragment_container, menuFragment);
                menuTransaction.commitNowAllowingStateLoss();
                AppApplication.trackScreen("Navigator");
                activity.updateToolbar(false, false);
                break;
        }
        // Stored after the switch, so it holds the redirected tab, not the one asked for.
        currentTab = tab;
    }

    public int getCurrentTab() {
        return currentTab;
    }

    public ExplorerFragment getMenuFragment() {
        return menuFragment;
    }

    public NotLoggedInFragment getLoggedOutFragment() {
        return loggedOutFragment;
    }

    public ProfileFragment getProfileFragment() {
        return profileFragment;
    }

    public PostListFragment getTimelineFragment() {
        return timelineFragment;
    }

    public void restoreTab() {
        // Shows the last tab again, or the default one when none has been shown. force is false,
        // so the tab is always replaced rather than scrolled.
        selectTab(currentTab == -1 ? PostFactory.getDefaultTab() : currentTab, false);
    }

    /**
     * Removes every existing fragment in one transaction, clears the fields, then shows the
     * default tab with new instances.
     */
    public void reset() {
        androidx.fragment.app.FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

        if (timelineFragment != null) {
            transaction.remove(timelineFragment);
        }
        if (discoverFragment != null) {
            transaction.remove(discoverFragment);
        }
        if (notificationsFragment != null) {
            transaction.remove(notificationsFragment);
        }
        if (loggedOutFragment != null) {
            transaction.remove(loggedOutFragment);
        }
        if (profileFragment != null) {
            transaction.remove(profileFragment);
        }
        if (menuFragment != null) {
            transaction.remove(menuFragment);
        }
        // This commit is queued rather than executed at once like the replaces in selectTab.
        transaction.commit();

        timelineFragment = null;
        discoverFragment = null;
        notificationsFragment = null;
        loggedOutFragment = null;
        profileFragment = null;
        menuFragment = null;

        selectTab(PostFactory.getDefaultTab(), false);
    }
}
