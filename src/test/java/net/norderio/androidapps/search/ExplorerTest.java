/*
 * Exercises the explorer tab's filter panel. Option buttons are found by their label inside the
 * filter list, which is laid out by hand so its rows exist. Choosing an option loads matching
 * posts and swaps the panel for the list, the filters button brings the panel back with options
 * narrowed to the chosen posts, and clearing every choice returns to the initial filters with an
 * empty post list.
 */
package net.norderio.androidapps.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.points.ScreenTest;
import net.norderio.androidapps.ui.fragments.ExplorerFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class ExplorerTest extends ScreenTest {

    /** The option button of the filter panel that shows this text. */
    private static View option(View panel, String label) {
        RecyclerView filters = panel.findViewById(R.id.filters_list);
        // The list has no real window, so it is measured 480 wide with an unspecified height and
        // laid out 4000 tall; without this no rows are bound and findViewsWithText finds nothing.
        filters.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
        filters.layout(0, 0, 480, 4000);
        ArrayList<View> found = new ArrayList<>();
        filters.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // Climbs from the matched text up to the first ancestor with a click listener,
            // stopping at the list itself; that ancestor is the option button.
            while (view != filters) {
                if (view.hasOnClickListeners()) {
                    return view;
                }
                view = (View) view.getParent();
            }
        }
        // Reached when no label match has a clickable ancestor below the list.
        throw new AssertionError("no option " + label);
    }

    private static void tapFiltersButton(View panel) {
        long now = SystemClock.uptimeMillis();
        View button = panel.findViewById(R.id.filters_button);
        // A down and an up at the same point, 50 ms apart, sent through dispatchTouchEvent so the
        // button receives a real touch sequence rather than a performClick call.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private static String titles(ExplorerFragment explorer) {
        StringBuilder titles = new StringBuilder();
        for (Post2 post : explorer.getPosts()) {
            // Each title is followed by ';', so two posts give "A;B;" and none gives "".
            titles.append(post.getTitle()).append(';');
        }
        return titles.toString();
    }

    @Test
    public void choosingAndClearingFiltersReloadsPostsAndPanel() {
        start("ana");
        ExplorerFragment explorer = (ExplorerFragment) shownTab(mainTab(R.id.item5));
        View root = explorer.getView();
        // Before any choice the panel shows init's filters alone.
        assertTrue(shown(root, R.id.filters_layout));
        assertFalse(shown(root, R.id.posts_list));
        assertFalse(shown(root, R.id.filters_button));

        option(root, "Postres").performClick();
        // Posts start empty, so the first load can be awaited on emptiness.
        waitUntil(() -> !explorer.getPosts().isEmpty());
        assertEquals("Cómo hacer crepes;Tarta de manzana;", titles(explorer));
        assertTrue(shown(root, R.id.posts_list));
        assertFalse(shown(root, R.id.filters_layout));

        // The panel now offers what the chosen posts have; a second choice narrows them.
        tapFiltersButton(root);
        assertTrue(shown(root, R.id.filters_layout));
        option(root, "Rápidas").performClick();
        // Posts are already non-empty here, so the reload is awaited through the loading view
        // disappearing.
        waitUntil(() -> !shown(root, R.id.loading));
        assertEquals("Cómo hacer crepes;", titles(explorer));

        // Clearing both choices brings init's filters back.
        tapFiltersButton(root);
        // A chosen option shows its close mark, and tapping it again clears that choice.
        assertEquals(View.VISIBLE, option(root, "Postres").findViewById(R.id.close).getVisibility());
        option(root, "Postres").performClick();
        waitUntil(() -> !shown(root, R.id.loading));
        assertEquals("Cómo hacer crepes;Ensalada de temporada;", titles(explorer));
        tapFiltersButton(root);
        option(root, "Rápidas").performClick();
        // With no choice left no fetch is awaited; idling the main looper is enough for the list
        // to empty and the panel to return.
        ShadowLooper.idleMainLooper();
        assertTrue(explorer.getPosts().isEmpty());
        assertFalse(shown(root, R.id.posts_list));
        assertFalse(shown(root, R.id.filters_button));
    }
}
