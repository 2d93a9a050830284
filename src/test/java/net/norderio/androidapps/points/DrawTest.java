/*
 * Robolectric tests of the draw screen, run against the seeded server that `start` logs into.
 * `open` builds `DrawActivity` and waits for its data to load. The tests then read the current,
 * next and previous draws, take part through the dialog tagged "participate" and check the balance
 * the server store keeps. Points spent in one test are read back through `server.store()`. The
 * dialog exists only after the screen's button is clicked and a wait lets the fragment manager add
 * it.
 */
package net.norderio.androidapps.points;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.data.net.content.LikePost;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.ui.activities.DrawActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DrawTest extends ScreenTest {

    /**
     * Builds and sets up the screen, then blocks until the draw has arrived and been shown.
     */
    private DrawActivity open() {
        DrawActivity activity = Robolectric.buildActivity(DrawActivity.class).setup().get();
        // Both checks are needed: the loading layout can hide before the countdown text is filled,
        // and the assertions read the countdown.
        waitUntil(() -> !shown(activity.getRootView(), R.id.loading_layout) && !text(activity.getRootView(), R.id.countdown).isEmpty());
        return activity;
    }

    @Test
    public void takingPartSpendsPointsOnTheCurrentDraw() throws JSONException {
        start("ana");
        DrawActivity activity = open();
        assertEquals("Sorteo de una batidora", text(activity.getRootView(), R.id.name));
        assertTrue(text(activity.getRootView(), R.id.countdown).startsWith("3 días"));
        assertEquals("Todavía no participas en este sorteo", text(activity.getRootView(), R.id.current_participations));
        LinearLayout next = activity.findViewById(R.id.next_layout);
        LinearLayout prev = activity.findViewById(R.id.prev_layout);
        assertEquals(1, next.getChildCount());
        assertEquals("Sorteo de un juego de sartenes", text(next.getChildAt(0), R.id.name));
        assertEquals(1, prev.getChildCount());
        assertEquals("Ganador: bruno", text(prev.getChildAt(0), R.id.winner));

        activity.findViewById(R.id.participate_button).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("participate") != null);
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("participate")).getDialog();
        ((EditText) dialog.findViewById(R.id.points)).setText("500");
        assertEquals("125", ((EditText) dialog.findViewById(R.id.points)).getText().toString());
        ((EditText) dialog.findViewById(R.id.points)).setText("5");
        // Spends 5 of the 125 points, so the server store must hold 125 - 5 = 120 afterwards.
        dialog.findViewById(R.id.participate_button).performClick();
        waitUntil(() -> text(activity.getRootView(), R.id.current_participations).equals("Tienes 5 participaciones"));
        // A successful entry closes the dialog and rewrites the participations line with the new
        // count.
        assertFalse(dialog.isShowing());
        assertEquals(120, server.store().profileOf("ana").getInt("points"));
    }

    @Test
    public void theButtonOffersToTakePartAgainOncePointsAreBack() throws JSONException {
        // After spending 5 this user's button switches to the no-points label, which the rest of
        // the test depends on.
        start("dani");
        ActivityController<DrawActivity> controller = Robolectric.buildActivity(DrawActivity.class).setup();
        DrawActivity activity = controller.get();
        waitUntil(() -> !shown(activity.getRootView(), R.id.loading_layout));
        activity.findViewById(R.id.participate_button).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("participate") != null);
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("participate")).getDialog();
        ((EditText) dialog.findViewById(R.id.points)).setText("5");
        dialog.findViewById(R.id.participate_button).performClick();
        waitUntil(() -> text(activity.getRootView(), R.id.participate_button).equals(activity.getString(R.string.draw_no_points)));

        // A like earns a point while the screen is away.
        controller.pause().stop();
        // A one-element array lets the callback write a result that the waiting lambda can read.
        boolean[] earned = new boolean[1];
        new LikePost(new LikePost.LikePostCallback() {
            public void onLiked(int postId, boolean liked, ArrayList<Badge> newBadges, Points newPoints) {
                // Set only when the like's answer carries a points object, meaning a point was
                // earned.
                earned[0] = newPoints != null;
            }
            public void onLikeError(int postId, String error) {}
        }, 101).execute();
        waitUntil(() -> earned[0]);
        // The restart and resume have to refresh the balance, or the button would keep the
        // no-points label.
        controller.restart().start().resume();
        waitUntil(() -> text(activity.getRootView(), R.id.participate_button).equals(activity.getString(R.string.draw_participate)));
        activity.findViewById(R.id.participate_button).performClick();
        // The participate dialog opening again shows that the button acts on the label it now
        // shows.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("participate") != null);
    }

    @Test
    public void loggedOutTakingPartAsksToLogIn() {
        // A null nick starts the app logged out.
        start(null);
        DrawActivity activity = open();
        activity.findViewById(R.id.participate_button).performClick();
        // When logged out, the button opens the login dialog instead of the participate dialog.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("login_dialog") != null);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("login_dialog"));
    }
}
