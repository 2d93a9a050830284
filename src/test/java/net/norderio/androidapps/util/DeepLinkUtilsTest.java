/*
 * Robolectric tests of DeepLinkUtils.getIntent, which turns a link into an intent for the screen
 * it names. One test follows an outside link through the splash and the main screen to the post it
 * names. The other calls getIntent on each route and checks the target class and the extra it
 * carries. It also covers links that open no screen of the app: a percent-encoded outside address,
 * another site's page resolved to a browser, and referrer and tracking links that return null and
 * only record the referrer.
 */
package net.norderio.androidapps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import net.norderio.androidapps.ui.activities.AppStarter;
import net.norderio.androidapps.ui.activities.ChatActivity;
import net.norderio.androidapps.ui.activities.DrawActivity;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.activities.InviteFriendsActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.RankingActivity;
import net.norderio.androidapps.ui.activities.SearchActivity;
import net.norderio.androidapps.ui.activities.SplashActivity;
import net.norderio.androidapps.ui.activities.UserActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The app's links: each route opens its screen. */
public class DeepLinkUtilsTest extends AppStarter {

    private Intent route(String url, Class<?> screen) {
        Intent intent = DeepLinkUtils.getIntent(app, url);
        // The link is the failure message, so a wrong route names the link that failed.
        assertEquals(url, screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void aLinkOpenedFromOutsideGoesThroughTheSplashToItsScreen() {
        logIn("ana");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/post/3")).setClass(app, SplashActivity.class);
        Robolectric.buildActivity(SplashActivity.class, view).setup();
        // The splash hands the link to the main screen, which then opens the post; the id 3 comes
        // from the path.
        Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup();
        assertEquals(3, nextStarted(FullPostActivity.class).getIntExtra("postId", -1));
    }

    @Test
    public void eachRouteOpensItsScreen() {
        logIn("ana");
        assertEquals(3, route("https://localhost/post/3", FullPostActivity.class).getIntExtra("postId", -1));
        // A page name ending in -12.html gives post 12, the number just before .html.
        assertEquals(12, route("https://localhost/tarta-de-queso-12.html", FullPostActivity.class).getIntExtra("postId", -1));
        assertEquals("bruno", route("recetasdecocina://user/bruno", UserActivity.class).getStringExtra("nick"));
        // The user route on the site host goes to the main screen with the nick, while the custom
        // scheme above opens UserActivity.
        assertEquals("ana", route("https://localhost/user/ana", MainActivity.class).getStringExtra("nick"));
        assertEquals("tarta", route("https://localhost/search/tarta", SearchActivity.class).getStringExtra("query"));
        // The search path, the q parameter and the trending path all give SearchActivity a "query"
        // extra.
        assertEquals("flan", route("https://localhost/search?q=flan", SearchActivity.class).getStringExtra("query"));
        assertEquals("navidad", route("https://localhost/trending/navidad", SearchActivity.class).getStringExtra("query"));
        route("https://localhost/ranking", RankingActivity.class);
        route("https://localhost/draw", DrawActivity.class);
        // The notifications link opens the main screen on tab 2.
        assertEquals(2, route("https://localhost/notifications", MainActivity.class).getIntExtra("tab", -1));
        assertEquals("7", route("https://localhost/chat/7", ChatActivity.class).getStringExtra("id"));
        route("https://localhost/invite", InviteFriendsActivity.class);
        route("https://localhost/", MainActivity.class);

        Intent url = DeepLinkUtils.getIntent(app, "https://localhost/url/www.example.com%2Frecetas");
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals("https://www.example.com/recetas", url.getDataString());

        // An article page of another site opens in the browser.
        ComponentName browser = new ComponentName("org.browser", "org.browser.Browser");
        // A browser activity with a VIEW, DEFAULT, https filter is registered so the package
        // manager can resolve another site's page to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        assertEquals(browser, DeepLinkUtils.getIntent(app, "https://www.example.com/cocina/tarta.html").getComponent());

        // An invite link keeps who invited; a tracking link reports the install's referrer.
        assertNull(DeepLinkUtils.getIntent(app, "https://localhost/referrer/bruno"));
        // The referrer link returns null and stores the inviting nick in the "user" preferences.
        assertEquals("bruno", app.getSharedPreferences("user", 0).getString("referrer", ""));
        assertNull(DeepLinkUtils.getIntent(app, "https://localhost/tracking/campana1?x=1"));
        // The tracking referrer reaches the server asynchronously, so the test polls the device
        // record; a JSON error fails the test at once.
        waitUntil(() -> {
            try {
                JSONObject device = server.store().deviceOf("0123456789abcdef");
                return device != null && "campana1".equals(device.optString("referrer"));
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        });
    }
}
