/*
 * Robolectric tests covering everything from launch to the main screen. They check whether a
 * profile is asked for, which tab opens, and how the tab bar and back move between tabs. They also
 * check which tabs fall back when nobody is logged in, how the server's block, ban and splash
 * settings stop or add to the start, and how the app_features setting hides drawer, toolbar and
 * profile items. Each test first sets the server store or the preferences, then launches through
 * the splash and reads the main screen's tab with shownTab. Exits are caught with ExitGuard, and
 * ShadowAlertDialog.reset clears the last dialog so each wait sees a new one.
 */
package net.norderio.androidapps.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.ui.fragments.DiscoverFragment;
import net.norderio.androidapps.ui.fragments.ExplorerFragment;
import net.norderio.androidapps.ui.fragments.NotLoggedInFragment;
import net.norderio.androidapps.ui.fragments.NotificationsFragment;
import net.norderio.androidapps.ui.fragments.PostListFragment;
import net.norderio.androidapps.ui.fragments.ProfileFragment;
import net.norderio.androidapps.ui.fragments.ProfileMedalsFragment;
import net.norderio.androidapps.util.DeepLinkUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: splash, init and the main screen with its tabs. */
public class StartTest extends AppStarter {

    /**
     * Tabs are views with the ids item1 to item5 inside the main bar.
     */
    private static View bar(MainActivity main, int item) {
        return main.findViewById(R.id.mainBar).findViewById(item);
    }

    @Test
    public void anonymousStartAsksForAProfileThenShowsTheExplorer() {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();

        // No tab yet: the create-profile screen comes on top.
        assertNull(shownTab(main));
        // nextStarted consumes the create-profile start, and its intent is reused to build that
        // screen.
        Intent create = nextStarted(CreateProfileActivity.class);
        // The main screen is paused and stopped as it would be under the new screen, so the
        // restart further down brings it back as the system would.
        controller.pause().stop();

        // Skipping it returns to the main screen on the anonymous user's tab.
        CreateProfileActivity createProfile = Robolectric.buildActivity(CreateProfileActivity.class, create).setup().get();
        // omit_button skips profile creation; the screen finishes and starts the main screen
        // again.
        tap(createProfile.findViewById(R.id.omit_button));
        assertTrue(createProfile.isFinishing());
        Intent back = nextStarted(MainActivity.class);
        // The returning intent goes to the same main screen instance after it restarts from its
        // stopped state.
        controller.restart().newIntent(back).resume();
        idle();
        assertEquals(ExplorerFragment.class, shownTab(main).getClass());
    }

    @Test
    public void loggedInStartShowsTheTimeline() {
        logIn("ana");
        MainActivity main = startMain().get();

        assertEquals(PostListFragment.class, shownTab(main).getClass());
        // A logged-in start goes straight to the timeline and starts no other screen, not even the
        // create-profile one.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theTabBarSwitchesTabs() {
        logIn("ana");
        MainActivity main = startMain().get();

        // Tab order as checked here: item1 timeline, item2 discover, item3 notifications, item4
        // profile, item5 explorer.
        tap(bar(main, R.id.item2));
        assertEquals(DiscoverFragment.class, shownTab(main).getClass());
        tap(bar(main, R.id.item3));
        assertEquals(NotificationsFragment.class, shownTab(main).getClass());
        tap(bar(main, R.id.item4));
        assertEquals(ProfileFragment.class, shownTab(main).getClass());
        tap(bar(main, R.id.item5));
        assertEquals(ExplorerFragment.class, shownTab(main).getClass());
        tap(bar(main, R.id.item1));
        assertEquals(PostListFragment.class, shownTab(main).getClass());

        // Back returns to the default tab; there it asks before closing the app.
        tap(bar(main, R.id.item2));
        // From any tab other than item1, back moves to item1 and closes nothing.
        main.onBackPressed();
        idle();
        assertEquals(PostListFragment.class, shownTab(main).getClass());
        main.onBackPressed();
        // On item1, back opens a confirm dialog; its positive button reaches System.exit, and the
        // activity ends up finishing.
        assertTrue(ExitGuard.exits(() -> tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE))));
        assertTrue(main.isFinishing());
    }

    @Test
    public void tabsThatNeedLoginFallBackToTheLoggedOutTab() {
        // With this install flag set, the anonymous start skips the create-profile screen, so the
        // tabs can be tapped at once.
        app.getSharedPreferences("install", 0).edit().putBoolean("omitCreateProfile", true).apply();
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();

        // Anonymous users do not see item3, and the profile tab shows the logged-out fragment
        // instead.
        assertEquals(View.GONE, bar(main, R.id.item3).getVisibility());
        tap(bar(main, R.id.item4));
        assertEquals(NotLoggedInFragment.class, shownTab(main).getClass());
        // Leaves the logged-out tab first, so the fragment seen after the link comes from the
        // link's tab request.
        tap(bar(main, R.id.item5));
        // The notifications link asks for tab 2.
        controller.newIntent(DeepLinkUtils.getIntent(main, "https://localhost/notifications"));
        idle();
        assertEquals(NotLoggedInFragment.class, shownTab(main).getClass());
    }

    @Test
    public void blockedBannedAndStopLoadingKeepTheAppOnTheSplash() throws Exception {
        // First case: the server blocks this device, so the splash shows the block message and
        // starts nothing.
        server.store().blockDevice("0123456789abcdef", "Este dispositivo está bloqueado");
        launch();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Este dispositivo está bloqueado", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Clears the last dialog so the next wait sees the next case's dialog and not this one.
        ShadowAlertDialog.reset();

        // Resets the store so the first case's device block does not carry into the ban case.
        server.store().reset();
        server.store().ban("bruno", "Tu cuenta ha sido suspendida");
        logIn("bruno");
        launch();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog banned = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tu cuenta ha sido suspendida", shadowOf(banned).getMessage().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        // OK restarts the app.
        assertTrue(ExitGuard.exits(() -> tap(banned.getButton(AlertDialog.BUTTON_POSITIVE))));
        ShadowAlertDialog.reset();

        // stop_loading 1 keeps the app on the splash and shows the setting's content in a dialog's
        // WebView, loaded with loadData.
        server.store().setSetting("splash", new JSONObject("{\"id\":7,\"stop_loading\":1,\"content\":\"<p>Volvemos pronto</p>\"}"));
        launch();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        WebView html = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("<p>Volvemos pronto</p>", shadowOf(html).getLastLoadData().data);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aNewSplashShowsOnceOverTheMainScreen() throws Exception {
        server.store().setSetting("splash", new JSONObject(
                "{\"id\":3,\"content\":\"<p>Concurso de postres</p>\",\"app_url\":\"https://localhost/ranking\",\"call_to_action\":\"Ver ranking\"}"));
        logIn("ana");
        startMain();
        // The main screen's start showed the splash dialog; its positive button carries the
        // call_to_action text and opens app_url.
        AlertDialog splash = ShadowAlertDialog.getLatestAlertDialog();
        WebView html = splash.findViewById(R.id.webview);
        assertEquals("<p>Concurso de postres</p>", shadowOf(html).getLastLoadData().data);
        assertEquals("Ver ranking", splash.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        tap(splash.getButton(AlertDialog.BUTTON_POSITIVE));
        nextStarted(RankingActivity.class);

        ShadowAlertDialog.reset();
        // A second start with the same splash id 3 shows no dialog.
        startMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A link that opens no screen, here a referrer's, is only kept.
        server.store().setSetting("splash", new JSONObject(
                "{\"id\":4,\"content\":\"<p>Invita</p>\",\"app_url\":\"https://localhost/referrer/amiga\",\"call_to_action\":\"Invitar\"}"));
        // A new id 4 is shown, even though an earlier splash was already seen.
        startMain();
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("amiga", app.getSharedPreferences("user", 0).getString("referrer", null));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Each drawer item and the chat action that the flags rule, with their state, and the profile bar's ruled items. */
    private static void assertFlagged(MainActivity main, boolean on) {
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        for (int item : new int[] {R.id.nav_points, R.id.nav_saved_posts, R.id.nav_ranking, R.id.nav_prizes, R.id.nav_draw}) {
            // The resource entry name is the failure message, so a wrong state names the item.
            assertEquals(main.getResources().getResourceEntryName(item), on, drawer.findItem(item).isVisible());
        }
        assertEquals(on, ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.chat_action).isVisible());
        tap(bar(main, R.id.item4));
        ProfileFragment profile = (ProfileFragment) shownTab(main);
        // on maps to VISIBLE and off to GONE for the profile bar's items 3 to 5.
        int shown = on ? View.VISIBLE : View.GONE;
        assertEquals(shown, profile.getProfileBar().findViewById(R.id.item3).getVisibility());
        assertEquals(shown, profile.getProfileBar().findViewById(R.id.item4).getVisibility());
        assertEquals(shown, profile.getProfileBar().findViewById(R.id.item5).getVisibility());
        // The medals tab falls back to the overview when medals are off.
        tap(profile.getProfileBar().findViewById(R.id.item5));
        Fragment tab = profile.getChildFragmentManager().findFragmentById(R.id.profile_fragment_container);
        // The profile's child container holds ProfileMedalsFragment only while the flags are on.
        assertEquals(on, tab instanceof ProfileMedalsFragment);
    }

    @Test
    public void featureFlagsShowAndHideWhatTheyRule() throws Exception {
        logIn("ana");
        // With no app_features setting, every ruled item is shown.
        assertFlagged(startMain().get(), true);

        // Every flag is 0; "points" is given as the string "0" and still counts as off.
        server.store().setSetting("app_features", new JSONObject(
                "{\"chat\":0,\"points\":\"0\",\"saved_posts\":0,\"rankings\":0,\"rewards\":0,\"draws\":0,\"follow\":0,\"medals\":0}"));
        // A new start reads the setting again, and everything it rules is hidden.
        assertFlagged(startMain().get(), false);
    }
}
