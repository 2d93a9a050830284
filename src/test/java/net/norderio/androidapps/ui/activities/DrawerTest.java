/*
 * Robolectric tests that log a user in, reach the main screen through the splash, pick drawer
 * items by id and follow what each pick starts. nextStarted checks each started screen and takes
 * that start off the queue, so the next check sees only later starts. The legal pages and the
 * about screen are built and their content is read, and the contact item's mail intent is
 * unwrapped from its chooser. Logout is confirmed in its dialog. The language change is run
 * through ExitGuard up to the app's exit and then restarted from the alarm it scheduled.
 */
package net.norderio.androidapps.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;
import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.LocaleHelper;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.ui.fragments.ExplorerFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen's drawer: each item opens what it names. */
public class DrawerTest extends AppStarter {

    /**
     * performIdentifierAction returns true only when the menu has the id and its action ran. idle
     * then runs the work the pick posted on the main thread, such as starting a screen.
     */
    private static void select(MainActivity main, int item) {
        assertTrue(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0));
        idle();
    }

    @Test
    public void legalPagesShowTheServersTexts() {
        logIn("ana");
        MainActivity main = startMain().get();
        // The three arrays are read by the same index: item i must show title i and a page whose
        // HTML starts with text i.
        int[] items = {R.id.nav_legal_conditions, R.id.nav_privacy, R.id.nav_about_us};
        int[] titles = {R.string.generic_legal_conditions, R.string.generic_privacy, R.string.more_about_us};
        String[] texts = {"<h1>Condiciones de uso</h1>", "<h1>Privacidad</h1>", "<h1>Quiénes somos</h1>"};
        for (int i = 0; i < items.length; i++) {
            select(main, items[i]);
            WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, nextStarted(WebViewActivity.class)).setup().get();
            WebView web = page.findViewById(R.id.webview);
            // The page text comes from the server, so the test waits until the WebView has been
            // given data before it reads it.
            waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
            assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.startsWith(texts[i]));
            assertEquals(main.getString(titles[i]), ((TextView) page.findViewById(R.id.toolbar_text)).getText().toString());
        }
    }

    @Test
    public void theOtherItemsOpenTheirScreens() {
        logIn("ana");
        MainActivity main = startMain().get();

        select(main, R.id.nav_about_this_version);
        AboutThisActivity about = Robolectric.buildActivity(AboutThisActivity.class, nextStarted(AboutThisActivity.class)).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.about_text)).getText().toString().contains(main.getString(R.string.app_name)));

        // The two arrays are index-aligned, and each nextStarted consumes one start, so the loop
        // proves each pick started its own screen.
        int[] items = {R.id.nav_draw, R.id.nav_ranking, R.id.nav_prizes, R.id.nav_account, R.id.nav_saved_posts, R.id.nav_points, R.id.nav_invite};
        Class<?>[] screens = {DrawActivity.class, RankingActivity.class, RewardsActivity.class, AccountActivity.class, SavedPostsActivity.class,
                PointsActivity.class, InviteFriendsActivity.class};
        for (int i = 0; i < items.length; i++) {
            select(main, items[i]);
            nextStarted(screens[i]);
        }

        select(main, R.id.nav_contact);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent under EXTRA_INTENT, and the first address must be the
        // app's contact address string.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(main.getString(R.string.app_contact_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void logoutEndsTheSessionAndReturnsToTheAnonymousStart() {
        logIn("ana");
        String token = server.store().tokenOf("ana");
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();

        select(main, R.id.nav_logout);
        // Logout asks first; the positive button confirms it.
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        Intent refresh = nextStarted(MainActivity.class);
        assertFalse(UserSession.isLoggedIn());
        // The server no longer holds the old token for that nick.
        assertNotEquals(token, server.store().tokenOf("ana"));

        // Delivers the refresh intent to the same main screen the way the system does for a
        // running activity: pause, new intent, resume.
        controller.pause().newIntent(refresh).resume();
        idle();
        assertEquals(ExplorerFragment.class, shownTab(main).getClass());
        // After logout the main bar hides item3, and the anonymous start asks for a profile again.
        assertEquals(View.GONE, main.findViewById(R.id.mainBar).findViewById(R.id.item3).getVisibility());
        nextStarted(CreateProfileActivity.class);
    }

    @Test
    public void changingTheLanguageUnregistersAndRestartsInIt() throws Exception {
        logIn("ana");
        MainActivity main = startMain().get();
        // Logging in registered this device id with the server, and the language change must
        // remove it.
        assertNotNull(server.store().deviceOf("0123456789abcdef"));

        select(main, R.id.nav_change_lang);
        // The language picker is a DialogFragment under the tag "lang_spinner"; the root view of
        // its dialog holds both the spinner and the accept button.
        View dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("lang_spinner")).getDialog().findViewById(R.id.spinner).getRootView();
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(1);
        // The wait's condition is never true, so the action ends only when the restart reaches
        // System.exit and ExitGuard throws, which makes exits return true.
        assertTrue(ExitGuard.exits(() -> {
            tap(dialog.findViewById(R.id.buttonAccept));
            waitUntil(() -> false);
        }));
        // Choosing spinner position 1 leaves the app's locale set to "en".
        assertEquals("en", LocaleHelper.getLocale(app).getLanguage());
        assertFalse(UserSession.isLoggedIn());
        assertNull(server.store().deviceOf("0123456789abcdef"));

        // The restart the app set up starts the splash again, and the screens come up in English.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The restart is a PendingIntent handed to AlarmManager; its saved intent names the screen
        // it launches.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, restart).setup();
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup().get();
        assertEquals("en", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The drawer title reads "Change language" only when the rebuilt screen uses English
        // resources.
        assertEquals("Change language", ((NavigationView) restarted.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_change_lang).getTitle().toString());
    }
}
