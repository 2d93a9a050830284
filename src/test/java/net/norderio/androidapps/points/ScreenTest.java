package net.norderio.androidapps.points;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.AppTest;
import net.norderio.androidapps.ui.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The app's start for the tests of these screens: a session as the app stores it, then init. */
public abstract class ScreenTest extends AppTest {
    /** The seed user's session and the app's init; logged out for null. */
    protected void start(String nick) {
        logInAndInit(nick);
        assertTrue(AppApplication.isFeaturesLoaded());
    }

    /** The main screen, on the tab that the bottom bar's item opens. */
    protected static MainActivity mainTab(int item) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(item).performClick();
        ShadowLooper.idleMainLooper();
        return main;
    }

    protected static Fragment shownTab(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The activity that the screen started last, checked against the class it names. */
    protected static Intent started(Activity activity, Class<?> target) {
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(target.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
