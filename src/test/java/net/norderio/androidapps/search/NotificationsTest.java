/*
 * Opens the main screen with the hasNotifications extra so its badge shows, then switches to the
 * notifications tab. The loaded rows are laid out by hand, new ones are recognized by a
 * colorDisabled background, a refresh clears that marking, and tapping each row opens its target:
 * a post, a profile, a main screen tab or a dialog.
 */
package net.norderio.androidapps.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.points.ScreenTest;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.UserActivity;
import net.norderio.androidapps.ui.fragments.NotificationsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class NotificationsTest extends ScreenTest {

    private static boolean marked(View row) {
        // A row counts as new only when its layout's background is a ColorDrawable of exactly
        // colorDisabled; any other drawable counts as not new.
        int color = ContextCompat.getColor(row.getContext(), R.color.colorDisabled);
        View layout = row.findViewById(R.id.notification_layout);
        return layout.getBackground() instanceof ColorDrawable && ((ColorDrawable) layout.getBackground()).getColor() == color;
    }

    private static void tap(RecyclerView list, int row) {
        list.getChildAt(row).findViewById(R.id.notification_layout).performClick();
    }

    @Test
    public void notificationsMarkTheNewOnesAndOpenTheirTargets() {
        start("ana");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("hasNotifications", true)).setup().get();
        View bar = main.findViewById(R.id.mainBar);
        assertTrue(shown(bar, R.id.badge));
        main.findViewById(R.id.item3).performClick();
        ShadowLooper.idleMainLooper();
        NotificationsFragment notifications = (NotificationsFragment) shownTab(main);
        RecyclerView list = notifications.getView().findViewById(R.id.notifications_list);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        // Laid out 480 by 4000 so all five rows become children and getChildAt indices match
        // adapter positions.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        assertEquals("@bruno ha comentado «Tarta de manzana»", text(list.getChildAt(0), R.id.notification_message));
        // Rows 0 and 3 are the unseen ones in the seeded data.
        assertTrue(marked(list.getChildAt(0)) && marked(list.getChildAt(3)));
        // Opening the tab clears the badge shown at start.
        assertEquals(View.GONE, bar.findViewById(R.id.badge).getVisibility());

        // Loaded again, the ones seen are no longer new.
        notifications.onRefresh();
        // The reload marks the earlier rows as seen, so the first row loses its background.
        waitUntil(() -> !marked(list.getChildAt(0)));

        tap(list, 0);
        assertEquals(101, started(main, FullPostActivity.class).getIntExtra("postId", -1));
        tap(list, 1);
        assertEquals("carla", started(main, UserActivity.class).getStringExtra("nick"));
        tap(list, 2);
        assertEquals(4, started(main, MainActivity.class).getIntExtra("tab", -1));
        tap(list, 3);
        // This row has no target screen and shows its message in an alert dialog.
        assertEquals("Ya puedes guardar tus recetas en carpetas.",
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
