/*
 * Walks through the saved posts screen. Its root list starts with a row for creating a folder,
 * then folders, then loose posts; tapping a folder opens it, back returns, and dialogs create,
 * rename and delete. Move mode files a post into a folder, and saving from search results or a
 * full post goes through the "save_post" dialog, which lists the same folders. The helpers wait
 * for the list to settle before reading or tapping rows, then idle the main looper so dialogs and
 * reloads appear.
 */
package net.norderio.androidapps.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.points.ScreenTest;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.activities.SavedPostsActivity;
import net.norderio.androidapps.ui.activities.SearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class SavedPostsTest extends ScreenTest {

    /** The rows' names once the list shows this many rows. */
    private static String rows(RecyclerView list, int count) {
        // Adapter count alone can be right before rows are laid out or while a refresh is still
        // running, so all three conditions are awaited; the list's parent is assumed to be the
        // swipe refresh layout.
        waitUntil(() -> list.getAdapter().getItemCount() == count && list.getChildCount() == count
                && !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) list.getParent()).isRefreshing());
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < count; i++) {
            names.append(text(list.getChildAt(i), R.id.name)).append(';');
        }
        return names.toString();
    }

    private static void tap(RecyclerView list, int row, int id) {
        list.getChildAt(row).findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Answers the dialog on screen with OK, after typing the name when it asks for one. */
    private static void ok(String name) {
        // A null name skips typing and only confirms, as the delete dialogs need.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (name != null) {
            ((EditText) dialog.findViewById(R.id.edit)).setText(name);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private SavedPostsActivity open() {
        // Builds a new activity each time, so a second call reloads from the server.
        return Robolectric.buildActivity(SavedPostsActivity.class).setup().get();
    }

    private static RecyclerView list(SavedPostsActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.saved_posts_fragment);
        return fragment.getView().findViewById(R.id.list);
    }

    @Test
    public void foldersAreCreatedRenamedAndDeleted() {
        start("ana");
        SavedPostsActivity activity = open();
        RecyclerView list = list(activity);
        // Row 0 is the new folder entry, then the one folder, then the one loose post.
        assertEquals("Nueva carpeta;Para el finde;Pollo asado con patatas;", rows(list, 3));
        assertEquals("Guardados", text(activity.getRootView(), R.id.toolbar_text));

        tap(list, 0, R.id.name);
        // The created folder joins the folders ahead of the loose post.
        ok("Postres");
        assertEquals("Nueva carpeta;Para el finde;Postres;Pollo asado con patatas;", rows(list, 4));

        tap(list, 1, R.id.name);
        // Opening the folder shows its single post and puts the folder's name in the toolbar.
        assertEquals("Ensalada de temporada;", rows(list, 1));
        assertEquals("Para el finde", text(activity.getRootView(), R.id.toolbar_text));
        // The edit action renames the open folder; the toolbar updates after the server answers,
        // hence the wait.
        Shadows.shadowOf(activity).clickMenuItem(R.id.saved_posts_edit_action);
        ok("Finde");
        waitUntil(() -> text(activity.getRootView(), R.id.toolbar_text).equals("Finde"));

        activity.onBackPressed();
        assertEquals("Nueva carpeta;Finde;Postres;Pollo asado con patatas;", rows(list, 4));
        // Row 2 is now the created folder; deleting it needs the confirmation.
        tap(list, 2, R.id.del_button);
        ok(null);
        assertEquals("Nueva carpeta;Finde;Pollo asado con patatas;", rows(list, 3));
        // A freshly opened screen shows the same rows, so the changes reached the server.
        assertEquals("Nueva carpeta;Finde;Pollo asado con patatas;", rows(list(open()), 3));
    }

    @Test
    public void savedPostsAreMovedAndRemoved() {
        start("ana");
        SavedPostsActivity activity = open();
        RecyclerView list = list(activity);
        rows(list, 3);

        // Move mode on the loose post shows the move layout; tapping a folder then files the post
        // there and leaves move mode.
        tap(list, 2, R.id.move_button);
        assertTrue(shown(activity.getRootView(), R.id.move_layout));
        tap(list, 1, R.id.name);
        assertEquals("Nueva carpeta;Para el finde;", rows(list, 2));
        assertEquals(View.GONE, activity.findViewById(R.id.move_layout).getVisibility());

        // The folder now holds its own post plus the moved one.
        tap(list, 1, R.id.name);
        assertEquals("Ensalada de temporada;Pollo asado con patatas;", rows(list, 2));
        tap(list, 0, R.id.del_button);
        ok(null);
        assertEquals("Pollo asado con patatas;", rows(list, 1));
        activity.onBackPressed();
        // Back at the root the two folders remain, and the folder keeps only the moved post.
        rows(list, 2);
        tap(list, 1, R.id.name);
        assertEquals("Pollo asado con patatas;", rows(list, 1));
    }

    /** Saves through the dialog that the app opened: into the folder of that row, or the root. */
    private static void saveInto(FragmentActivity activity, int row) {
        // The dialog is shown asynchronously, so its fragment is awaited by tag.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("save_post") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("save_post");
        Fragment saved = activity.getSupportFragmentManager().findFragmentById(R.id.saved_posts_fragment);
        RecyclerView folders = saved.getView().findViewById(R.id.list);
        // The dialog lists only the new folder entry and the existing folder, no posts.
        assertEquals("Nueva carpeta;Para el finde;", rows(folders, 2));
        // A negative row saves at the root through save_button; otherwise the post goes into the
        // tapped folder.
        if (row < 0) {
            saved.getView().findViewById(R.id.save_button).performClick();
        } else {
            tap(folders, row, R.id.name);
        }
        // Done once the dialog is gone or hidden.
        waitUntil(() -> dialog.getDialog() == null || !dialog.getDialog().isShowing());
    }

    @Test
    public void postsAreSavedFromAListAndFromTheFullPost() {
        start("ana");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "calabaza")).setup().get();
        RecyclerView results = search.findViewById(R.id.results_content);
        // Waits until a result row is bound with its save button.
        waitUntil(() -> results.findViewById(R.id.save_button) != null);
        results.findViewById(R.id.save_button).performClick();
        saveInto(search, 1);

        FullPostActivity post = Robolectric.buildActivity(FullPostActivity.class,
                new Intent().putExtra("postId", 101)).setup().get();
        RecyclerView detail = post.findViewById(R.id.comments_content);
        // The full post's final buttons come after the post and its steps.
        waitUntil(() -> {
            for (int i = 0; detail.getAdapter() != null && i < detail.getAdapter().getItemCount(); i++) {
                // Scrolls to each item of view type 25 so its row is bound and the button can be
                // found.
                if (detail.getAdapter().getItemViewType(i) == 25) {
                    detail.scrollToPosition(i);
                }
            }
            return detail.findViewById(R.id.save_final_button) != null;
        });
        detail.findViewById(R.id.save_final_button).performClick();
        saveInto(post, -1);

        RecyclerView list = list(open());
        // The post saved at the root appears among the loose posts.
        assertEquals("Nueva carpeta;Para el finde;Tarta de manzana;Pollo asado con patatas;", rows(list, 4));
        tap(list, 1, R.id.name);
        // The folder holds the post saved from search beside its earlier one.
        assertEquals("Crema de calabaza;Ensalada de temporada;", rows(list, 2));
    }
}
