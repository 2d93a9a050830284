/*
 * Robolectric test of the two ranking pages, users and posts. `page` finds each pager page by its
 * fragment tag and waits for its list to load. `tap` forces a layout so that a row's view holder
 * exists before clicking it. Each tap is followed by `started`, which takes that single intent off
 * the queue, so taps must happen in the order of the checks.
 */
package net.norderio.androidapps.points;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.activities.InviteFriendsActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.RankingActivity;
import net.norderio.androidapps.ui.activities.UserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RankingTest extends ScreenTest {

    private static RecyclerView page(RankingActivity activity, int position) {
        // The tag has the form "android:switcher:<pager id>:<position>", which is the tag a
        // fragment pager adapter gives its pages.
        RecyclerView list = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView().findViewById(R.id.ranking_list);
        // More than one item and more than one laid-out child are required, because the checks
        // read rows 0 and 1.
        waitUntil(() -> list.getAdapter().getItemCount() > 1 && list.getChildCount() > 1);
        return list;
    }

    private static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Measuring, then laying out in a tall fixed box, binds the rows near the scrolled
        // position, so the view holder lookup below finds one.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void rankingPagesOpenTheirUsersPostsAndInvite() {
        start("ana");
        // The pager lays its pages out on the first frame, before the ranking's answer can come
        // back on a device.
        RankingActivity activity = Robolectric.buildActivity(RankingActivity.class).create().start()
                .postCreate(null).visible().resume().get();
        RecyclerView users = page(activity, 0);
        RecyclerView posts = page(activity, 1);

        // The logged-in user's row comes first, with the 125 points from the seed data plus the
        // daily login.
        assertEquals("ana", text(users.getChildAt(0), R.id.item_ranking_name));
        assertEquals("125", text(users.getChildAt(0), R.id.item_ranking_points));
        assertEquals("2", text(users.getChildAt(1), R.id.item_ranking_position));
        assertEquals("bruno", text(users.getChildAt(1), R.id.item_ranking_name));
        assertEquals("Cómo hacer crepes", text(posts.getChildAt(0), R.id.item_ranking_name));

        tap(users, 1);
        assertEquals("bruno", started(activity, UserActivity.class).getStringExtra("nick"));
        tap(posts, 0);
        // The first post row opens post 105.
        assertEquals(105, started(activity, FullPostActivity.class).getIntExtra("postId", -1));
        // The last row is tapped before the invite button, and the next intent checked is the
        // invite's, so this tap starts nothing.
        tap(users, users.getAdapter().getItemCount() - 1);
        activity.findViewById(R.id.invite_button).performClick();
        started(activity, InviteFriendsActivity.class);

        // The user's own row goes to the own profile tab.
        tap(users, 0);
        Intent own = started(activity, MainActivity.class);
        // The own row opens the main screen with tab extra 4 and finishes the ranking screen.
        assertEquals(4, own.getIntExtra("tab", -1));
        assertTrue(activity.isFinishing());
    }
}
