package net.norderio.androidapps.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppTest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as its users do: the launcher intent to SplashActivity, then each screen the app
 * starts, as the system would.
 */
public abstract class AppStarter extends AppTest {

    protected final Application app = RuntimeEnvironment.getApplication();

    /** The session as the app keeps it after a login: nick and token in the "user" preferences. */
    protected void logIn(String nick) {
        app.getSharedPreferences("user", 0).edit().putString("nick", nick).putString("token", server.store().tokenOf(nick)).apply();
    }

    /** Launches SplashActivity with the launcher's intent. */
    protected SplashActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class);
        return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    }

    /** Launches the app and opens the main screen that the splash starts. */
    protected ActivityController<MainActivity> startMain() {
        launch();
        return Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup();
    }

    /** Waits for the next screen the app starts, which must be of the given class. */
    protected static Intent nextStarted(Class<?> expected) {
        Application app = RuntimeEnvironment.getApplication();
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Taps the view and lets the main thread run what the tap posted (fragment changes, dialog buttons). */
    protected static void tap(View view) {
        assertTrue(view.performClick());
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fragment of the main screen's current tab. */
    protected static Fragment shownTab(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
