/*
 * Tests the own profile tab and other users' profiles: the overview, posts, two user-list tabs and
 * medals tabs, paged post loading, follow, report and block actions, and a nick with no profile.
 * openUser builds a profile screen for a nick and idles. The helpers then reach the current tab
 * fragment inside the profile's child fragment manager and the lists in its view, which is where
 * the assertions read.
 */
package net.norderio.androidapps.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;
import java.util.List;

import net.norderio.androidapps.adapters.UsersContactsAdapter;
import net.norderio.androidapps.data.database.AppDatabase;
import net.norderio.androidapps.definition.User;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.UserActivity;
import net.norderio.androidapps.ui.fragments.ProfileFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class ProfileTest extends AreaTest {

    /** The profile of another nick, as the app opens it (MainActivity's "nick" extra). */
    private UserActivity openUser(String nick) {
        UserActivity user = Robolectric.buildActivity(UserActivity.class, new Intent(app, UserActivity.class).putExtra("nick", nick)).setup().get();
        // Idling after setup lets work posted during creation run before the caller looks up
        // fragments and views.
        idle();
        return user;
    }

    private static Fragment tab(Fragment profile) {
        // The result is whichever fragment fills the container now, so it has to be fetched again
        // after each tab switch instead of being kept.
        return profile.getChildFragmentManager().findFragmentById(R.id.profile_fragment_container);
    }

    private static RecyclerView list(Fragment profile, int listId) {
        return tab(profile).getView().findViewById(listId);
    }

    /**
     * Builds a string such as "[a, b]" from the adapter's users rather than from row views, so it
     * can match before any row is laid out.
     */
    private static String nicks(Fragment profile) {
        List<String> nicks = new ArrayList<>();
        for (User u : ((UsersContactsAdapter) list(profile, R.id.users_list).getAdapter()).getUsers()) {
            nicks.add(u.getNick());
        }
        return nicks.toString();
    }

    @Test
    public void ownTabAndAnotherUsersProfileWithItsTabs() {
        logIn("ana", 1);
        MainActivity main = start().get();
        click(main.getRootView(), R.id.item4);
        ProfileFragment own = (ProfileFragment) shown(main);
        waitUntil(() -> text(tab(own).getView(), R.id.user_name).equals("@ana"));
        // The edit button is visible only on the logged-in user's own profile.
        assertEquals(View.VISIBLE, tab(own).getView().findViewById(R.id.edit_button).getVisibility());

        UserActivity user = openUser("bruno");
        ProfileFragment profile = (ProfileFragment) user.getSupportFragmentManager().findFragmentById(R.id.user_fragment);
        View overview = tab(profile).getView();
        waitUntil(() -> text(overview, R.id.user_name).equals("@bruno"));
        assertEquals("Sevilla", text(overview, R.id.user_city));
        assertEquals(View.VISIBLE, overview.findViewById(R.id.follow_button).getVisibility());

        click(profile.getView(), R.id.item2);
        waitUntil(() -> list(profile, R.id.posts_list).getAdapter().getItemCount() == 3);
        click(profile.getView(), R.id.item3);
        // Both user-list tabs hold only the logged-in nick here, so the same string is expected on
        // each.
        waitUntil(() -> nicks(profile).equals("[ana]"));
        // Adapter data can arrive before rows are laid out, so the test waits for a child view
        // before reading its text.
        waitUntil(() -> list(profile, R.id.users_list).getChildCount() > 0);
        // The logged-in user's row appends a space and the generic_yourself string after the
        // handle; removing that leaves the plain handle.
        assertEquals("@ana", text(list(profile, R.id.users_list).getChildAt(0), R.id.username).replace(" " + app.getString(R.string.generic_yourself), ""));
        click(profile.getView(), R.id.item4);
        waitUntil(() -> nicks(profile).equals("[ana]"));
        click(profile.getView(), R.id.item5);
        // One row per medal in the local database; the first medal shows its trophy and the second
        // does not.
        waitUntil(() -> list(profile, R.id.medals_list).getChildCount() == AppDatabase.getMedals(app).size());
        assertEquals(View.VISIBLE, list(profile, R.id.medals_list).getChildAt(0).findViewById(R.id.medal_trophy).getVisibility());
        assertEquals(View.GONE, list(profile, R.id.medals_list).getChildAt(1).findViewById(R.id.medal_trophy).getVisibility());
    }

    @Test
    @Config(qualifiers = "+h200dp")
    public void postsLoadTheNextPageOnScroll() {
        // With a page size of 2, the first load returns two of the three posts and the third
        // arrives only with the next page.
        server.store().setPageSize(2);
        logIn("ana", 1);
        start();
        ProfileFragment profile = (ProfileFragment) openUser("bruno").getSupportFragmentManager().findFragmentById(R.id.user_fragment);
        click(profile.getView(), R.id.item2);
        waitUntil(() -> list(profile, R.id.posts_list).getAdapter().getItemCount() == 2);

        list(profile, R.id.posts_list).scrollBy(0, 50);
        waitUntil(() -> list(profile, R.id.posts_list).getAdapter().getItemCount() == 3);
        // The tab's count shows the total of 3 once the second page is in.
        assertEquals("3", text(profile.getView(), R.id.item2_value));
    }

    private static String followLabel(View overview) {
        return text(overview, R.id.follow_button_text);
    }

    @Test
    public void followUnfollowReportBlockAndUnblock() throws Exception {
        logIn("ana", 1);
        start();
        UserActivity user = openUser("dani");
        ProfileFragment profile = (ProfileFragment) user.getSupportFragmentManager().findFragmentById(R.id.user_fragment);
        View overview = tab(profile).getView();
        waitUntil(() -> text(overview, R.id.user_name).equals("@dani"));
        assertEquals(app.getString(R.string.generic_follow), followLabel(overview));

        click(overview, R.id.follow_button);
        waitUntil(() -> followLabel(overview).equals(app.getString(R.string.generic_following)));
        // followers_count in the server's profile goes from 0 to 1 and back to 0, so each tap
        // reached the server.
        assertEquals(1, profileOf("dani").getInt("followers_count"));
        click(overview, R.id.follow_button);
        waitUntil(() -> followLabel(overview).equals(app.getString(R.string.generic_follow)));
        assertEquals(0, profileOf("dani").getInt("followers_count"));

        click(overview, R.id.report_button);
        DialogFragment report = (DialogFragment) profile.getChildFragmentManager().findFragmentByTag("report_user_spinner");
        ((Spinner) report.getDialog().findViewById(R.id.spinner)).setSelection(1);
        report.getDialog().findViewById(R.id.buttonAccept).performClick();
        idle();
        waitUntil(() -> server.store().reports().size() == 1);
        assertEquals(4, server.store().reports().get(0).getInt("reported_user"));
        assertEquals(2, server.store().reports().get(0).getInt("reason"));

        click(overview, R.id.block_button);
        // Two dialogs come in order: the confirmation naming the nick, then the completion notice;
        // after the second one the profile screen finishes.
        confirm(app.getString(R.string.block_confirmation, "dani"));
        confirm(app.getString(R.string.block_complete));
        assertTrue(user.isFinishing());

        UserActivity again = openUser("dani");
        // Opening a blocked user first shows a notice; once it is confirmed, the profile still
        // loads and becomes visible.
        confirm("Has bloqueado a @dani");
        View shown = tab((ProfileFragment) again.getSupportFragmentManager().findFragmentById(R.id.user_fragment)).getView();
        waitUntil(() -> text(shown, R.id.user_name).equals("@dani") && shown.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aNickThatDoesNotExistShowsNotFound() {
        logIn("ana", 1);
        start();
        UserActivity user = openUser("nadie");
        // A nick absent from the server's store gets the profile_no_exists dialog, and confirming
        // it closes the screen.
        confirm(app.getString(R.string.profile_no_exists));
        assertTrue(user.isFinishing());
    }
}
