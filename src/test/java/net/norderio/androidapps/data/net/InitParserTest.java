package net.norderio.androidapps.data.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.AppTest;
import net.norderio.androidapps.data.database.AppDatabase;
import net.norderio.androidapps.definition.ProfileRequirements;
import net.norderio.androidapps.definition.Splash;
import net.norderio.androidapps.definition.UserProfile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class InitParserTest extends AppTest {
    /**
     * Null until a callback runs; then "init" on success or the error message, which is what init
     * waits on.
     */
    private String result;
    private UserProfile profile;

    private void init() {
        new InitParser(new InitParser.InitListener() {
            @Override
            public void onInit(UserProfile user, Splash splash, boolean hasNotifications, ProfileRequirements config) {
                profile = user;
                result = "init";
            }

            @Override
            public void onError(String message) {
                result = message;
            }
        }, 0, 0, 0, 0, "", 0, false, null).execute();
        // Blocks until either callback has run; without it the assertions would read the fields
        // before the request ends.
        waitUntil(() -> result != null);
    }

    @Test
    public void initFillsTheDatabaseAndTheFeatures() {
        init();

        assertEquals("init", result);
        // The listener was handed no user profile in this run.
        assertNull(profile);
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(5, AppDatabase.getCategories(context).size());
        assertEquals(5, AppDatabase.getPostTypes(context).size());
        assertEquals(4, AppDatabase.getFilters(context).size());
        assertEquals(5, AppDatabase.getMedals(context).size());
        assertTrue(AppApplication.isFeaturesLoaded());
        assertTrue(AppApplication.isFeatureEnabled("chat"));
        assertFalse(AppApplication.getFeaturedItems().isEmpty());
    }

    @Test
    public void initAfterUpgradeFromVersion3SavesTheFilters() {
        // An install at database version 3 had every table but filters.
        Context context = RuntimeEnvironment.getApplication();
        // Writes a file under the name "ltmAppDB" so the app, opening that same database, finds an
        // old install rather than an empty one.
        SQLiteDatabase old = context.openOrCreateDatabase("ltmAppDB", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE categories (`id` INTEGER PRIMARY KEY, `name` VARCHAR(255), `image` VARCHAR(255));");
        old.execSQL("CREATE TABLE posttypes (`id` INTEGER PRIMARY KEY, `name` VARCHAR(255),"
                + " `publishable_templates` VARCHAR(255), `icon` VARCHAR(255), `share_text` VARCHAR(255));");
        old.execSQL("CREATE TABLE medals (`id` INTEGER PRIMARY KEY, `name` VARCHAR(255),"
                + " `description` VARCHAR(255), `image` VARCHAR(255));");
        old.execSQL("CREATE TABLE searches (`_id` INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " `suggest_text_1` VARCHAR(255), `suggest_intent_data` VARCHAR(255));");
        // Version 3 marks the file as the old schema; closing it first lets the app open it.
        old.setVersion(3);
        old.close();

        init();

        assertEquals("init", result);
        // Four filters saved shows that the filters table, which version 3 lacked, now exists.
        assertEquals(4, AppDatabase.getFilters(context).size());
    }
}
