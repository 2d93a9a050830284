package net.norderio.androidapps.data.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.AppTest;
import net.norderio.androidapps.data.database.AppDatabase;
import net.norderio.androidapps.definition.ProfileRequirements;
import net.norderio.androidapps.definition.Splash;
import net.norderio.androidapps.definition.UserProfile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class InitParserTest extends AppTest {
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
        waitUntil(() -> result != null);
    }

    @Test
    public void initFillsTheDatabaseAndTheFeatures() {
        init();

        assertEquals("init", result);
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
}
