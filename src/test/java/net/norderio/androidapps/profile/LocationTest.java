/*
 * Checks that the timeline's suggested-friends row asks for coarse location, uses a received
 * location and then marks a nearby user. The test scrolls the timeline until the row exists and
 * checks the first suggestion without the near marker. It then grants the permission, replays the
 * result callback by hand, feeds a fixed location straight into the timeline fragment and waits
 * for the marker.
 */
package net.norderio.androidapps.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.fragments.PostListFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LocationTest extends AreaTest {

    @Test
    public void timelineSendsTheLastKnownLocationAndShowsWhoIsNear() throws Exception {
        withoutRankings();
        logIn("ana", 1);
        MainActivity main = start().get();
        PostListFragment timeline = (PostListFragment) shown(main);
        RecyclerView posts = timeline.getView().findViewById(R.id.list);
        // The row only exists once the list reaches past position 7 and that position is scrolled
        // into view.
        waitUntil(() -> posts.getAdapter().getItemCount() > 7);
        posts.scrollToPosition(7);
        waitUntil(() -> main.findViewById(R.id.search_button) != null);
        ViewGroup suggested = main.findViewById(R.id.suggested_friends_layout);
        assertEquals("dani", text(suggested.getChildAt(0), R.id.name));
        // Before any location the near marker is INVISIBLE, which still keeps its space in the
        // row's layout.
        assertEquals(View.INVISIBLE, suggested.getChildAt(0).findViewById(R.id.near).getVisibility());

        // The row asks for the location permission; the user allows it.
        click(main.getRootView(), R.id.search_button);
        // The shadow records what the activity asked for, so this proves the tap requested coarse
        // location before the grant is faked.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        main.onRequestPermissionsResult(749, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});

        // Play services' fused provider can't answer here: its last location comes in where the
        // app's location callback hands it to the timeline.
        Location lastKnown = new Location("fused");
        // Any fixed coordinates serve here; the provider name given to the Location is only a
        // label.
        lastKnown.setLatitude(43.2627);
        lastKnown.setLongitude(-2.9253);
        timeline.onLocationReceived(lastKnown);
        // The layout is looked up again on each poll, since the row may be rebuilt after the
        // location arrives and an earlier reference would then be detached.
        waitUntil(() -> {
            ViewGroup near = main.findViewById(R.id.suggested_friends_layout);
            return near != null && near.getChildCount() > 0 && near.getChildAt(0).findViewById(R.id.near).getVisibility() == View.VISIBLE;
        });
        // The same user stays first in the row, now marked as near.
        assertEquals("dani", text(((ViewGroup) main.findViewById(R.id.suggested_friends_layout)).getChildAt(0), R.id.name));
    }
}
