/*
 * Robolectric tests of the search screen and of how the main screen's toolbar reaches it. The
 * first test drives one SearchActivity through a paged query, a second query delivered with
 * newIntent, and two back presses. After each step it checks the toolbar text, the result list and
 * the saved-search table. The second test reads the searchable set-up from the manifest, gives it
 * to the main screen's SearchView, and follows the ACTION_SEARCH intent that view starts into a
 * fresh SearchActivity.
 */
package net.norderio.androidapps.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.app.SearchableInfo;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.adapters.SearchAdapter;
import net.norderio.androidapps.data.database.AppDatabase;
import net.norderio.androidapps.points.ScreenTest;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.SearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class SearchTest extends ScreenTest {

    /**
     * Builds the intent the platform sends for a submitted search: ACTION_SEARCH with the text
     * under SearchManager.QUERY.
     */
    private static Intent search(String query) {
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
    }

    /**
     * Results arrive asynchronously, so a test waits until the loading view is gone before it
     * reads the list.
     */
    private static void waitForResults(SearchActivity activity) {
        waitUntil(() -> !shown(activity.getRootView(), R.id.loading));
    }

    @Test
    public void searchPagesBacksThroughQueriesAndKeepsThem() {
        start("ana");
        // Set before the activity is built, so the first fetch already uses it: with 2 per page,
        // "a" gives 2 results at first and 4 after one more page.
        server.store().setPageSize(2);
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, search("a")).setup();
        SearchActivity activity = controller.get();
        waitForResults(activity);
        assertEquals("a", text(activity.getRootView(), R.id.toolbar_text));
        assertEquals(2, activity.getResults().size());
        RecyclerView list = activity.findViewById(R.id.results_content);
        assertEquals(3, ((SearchAdapter) list.getAdapter()).getUsers().size());

        // Scrolling down fetches the next page, leaving out the posts already shown.
        list.scrollBy(0, 100);
        waitUntil(() -> activity.getResults().size() > 2);
        assertEquals(4, activity.getResults().size());

        // There is only one row for "a" even after the second page was fetched, so loading more
        // pages does not store the query again.
        Cursor saved = AppDatabase.querySearches("a", RuntimeEnvironment.getApplication());
        assertEquals(1, saved.getCount());
        saved.close();

        // The second query goes to the same activity instance, which keeps the earlier query
        // behind it for back.
        controller.newIntent(search("zzz"));
        waitUntil(() -> shown(activity.getRootView(), R.id.empty_text));
        assertEquals("zzz", text(activity.getRootView(), R.id.toolbar_text));

        // Back shows the previous query again with its first page only: 2 results, not the 4 it
        // had after scrolling.
        activity.onBackPressed();
        waitForResults(activity);
        assertEquals("a", text(activity.getRootView(), R.id.toolbar_text));
        assertEquals(2, activity.getResults().size());
        // With no earlier query left, back closes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * The toolbar's SearchView sends its query to SearchActivity by the manifest's searchable
     * set-up. Robolectric's SearchManager knows no searchables, so the test reads the set-up from
     * the manifest as the system does and gives it to the SearchView the main screen made.
     */
    @Test
    public void toolbarSearchOpensTheSearchScreen() throws Exception {
        start("ana");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The SearchView is a private field of MainActivity, so it is read by reflection.
        SearchView searchView = ReflectionHelpers.getField(main, "searchView");
        ActivityInfo info = main.getPackageManager().getActivityInfo(new ComponentName(main, SearchActivity.class), PackageManager.GET_META_DATA);
        // getActivityMetaData is not public API, so it is called by reflection with the context,
        // the activity info with its meta-data, and an int of 0.
        SearchableInfo searchable = ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                ClassParameter.from(Context.class, main), ClassParameter.from(ActivityInfo.class, info), ClassParameter.from(int.class, 0));
        assertEquals(SearchActivity.class.getName(), searchable.getSearchActivity().getClassName());
        ActivityInfo mainInfo = main.getPackageManager().getActivityInfo(main.getComponentName(), PackageManager.GET_META_DATA);
        // This meta-data entry is what points searches started on the main screen at
        // SearchActivity.
        assertEquals(SearchActivity.class.getName(), mainInfo.metaData.getString("android.app.default_searchable"));

        searchView.setSearchableInfo(searchable);
        searchView.setIconified(false);
        // Passing true submits the query, and the SearchView then starts the search activity.
        searchView.setQuery("tarta", true);
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, intent.getAction());
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        waitForResults(activity);
        assertEquals("tarta", text(activity.getRootView(), R.id.toolbar_text));
        assertEquals("Tarta de manzana", activity.getResults().get(0).getTitle());
    }
}
