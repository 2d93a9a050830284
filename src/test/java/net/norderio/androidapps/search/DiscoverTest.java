/*
 * Checks the discover tab's grid and paging: with the server's page size set to 4, the first load
 * gives a header post plus one row of three, and scrolling fetches a second page of four.
 */
package net.norderio.androidapps.search;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.points.ScreenTest;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.fragments.DiscoverFragment;

import org.junit.Test;

public class DiscoverTest extends ScreenTest {

    @Test
    public void discoverShowsHeaderAndRowsOfThreeWithPaging() {
        start("ana");
        // Set before the tab opens so the very first fetch already returns four posts.
        server.store().setPageSize(4);
        MainActivity main = mainTab(R.id.item2);
        DiscoverFragment discover = (DiscoverFragment) shownTab(main);
        RecyclerView list = discover.getView().findViewById(R.id.list);
        waitUntil(() -> list.getChildCount() == 2);
        assertEquals(4, discover.getPosts().size());
        String header = discover.getPosts().get(0).getTitle();
        // The header row shows the first loaded post's title.
        assertEquals(header, text(list.getChildAt(0), R.id.post_title));

        // Scrolling down fetches the next page: eight posts make the header and two rows.
        list.scrollBy(0, 10);
        waitUntil(() -> discover.getPosts().size() > 4);
        assertEquals(8, discover.getPosts().size());
        assertEquals(3, list.getAdapter().getItemCount());

        list.getChildAt(0).findViewById(R.id.post_img).performClick();
        // Tapping the header's image opens the full post with that post's id.
        assertEquals(discover.getPosts().get(0).getId(), started(main, FullPostActivity.class).getIntExtra("postId", -1));
    }
}
