/*
 * Robolectric tests of the points screen, its history screen and the account screen's link to that
 * history, all for the seed user "ana". The rules table and the log table fill asynchronously, so
 * each test waits for child rows before asserting. `started` takes the next started intent off the
 * shadow's queue, and that intent is used to build the next activity. The pause and resume at the
 * end check that reloading replaces rows instead of adding more.
 */
package net.norderio.androidapps.points;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.ui.activities.AccountActivity;
import net.norderio.androidapps.ui.activities.LogPointsActivity;
import net.norderio.androidapps.ui.activities.PointsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PointsTest extends ScreenTest {

    @Test
    public void pointsScreenShowsTotalRulesAndHistory() {
        start("ana");
        ActivityController<PointsActivity> controller = Robolectric.buildActivity(PointsActivity.class).setup();
        PointsActivity activity = controller.get();
        TableLayout rules = activity.findViewById(R.id.rules_table);
        // Rows appear only once the rules answer has been applied, so an empty table means the
        // load is still running.
        waitUntil(() -> rules.getChildCount() > 0);

        // 120 seed points plus the daily login that init gave.
        assertEquals("125", text(activity.getRootView(), R.id.user_points));
        // Eight rules come back from the seed data.
        assertEquals(8, rules.getChildCount());
        TableRow first = (TableRow) rules.getChildAt(0);
        assertEquals("Entrar cada día", text(first, R.id.rule_name));
        assertEquals("5", text(first, R.id.rule_points));
        assertEquals("1", text(first, R.id.rule_max_day));
        // A rule with no daily limit shows a dash in the limit column.
        assertEquals("-", text(rules.getChildAt(1), R.id.rule_max_day));
        assertFalse(shown(activity.getRootView(), R.id.loading_layout));

        activity.findViewById(R.id.log_points).performClick();
        Intent log = started(activity, LogPointsActivity.class);
        // Building the history screen from the intent that the button started keeps any extras
        // that intent carries.
        LogPointsActivity logActivity = Robolectric.buildActivity(LogPointsActivity.class, log).setup().get();
        TableLayout entries = logActivity.findViewById(R.id.log_table);
        waitUntil(() -> entries.getChildCount() > 0);
        assertEquals("125", text(logActivity.findViewById(R.id.root_view), R.id.user_points));
        // The only history entry is the daily login that init granted, which takes the total from
        // 120 to 125.
        assertEquals(1, entries.getChildCount());
        assertEquals("+5: Entrar cada día", text(entries.getChildAt(0), R.id.name));
        assertEquals("125", text(entries.getChildAt(0), R.id.total));

        // Back on the points screen the table loads again, without doubling its rows.
        controller.pause().resume();
        waitUntil(() -> !shown(activity.getRootView(), R.id.loading_layout));
        // Still 8 rows after the reload; a reload that appended rows would give 16.
        assertEquals(8, rules.getChildCount());
    }

    @Test
    public void accountOpensThePointsHistory() {
        start("ana");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        account.findViewById(R.id.log_points).performClick();
        // The account screen's button must start the history screen; `started` fails otherwise.
        started(account, LogPointsActivity.class);
    }
}
