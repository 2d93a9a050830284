/*
 * Robolectric tests of WebActivity, which shows the site in a static WebView and reacts to
 * commands the page writes to its console. Tests start it plainly, from a link or from a push, and
 * then play the page's side. They feed console messages, call the WebViewClient's callbacks,
 * return activity results and permission grants, and read the last URL loaded. Outside effects are
 * read from the test server: the device record for opened pushes, and AdServer's request log for
 * version checks, ad requests and reported actions. Two tests build an SpsView banner from
 * attributes and check which failed loads and link schemes the client takes over.
 */
package net.norderio.androidapps.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.vending.billing.IInAppBillingService;
import com.dorrovio.sps.SpsView;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.melvero.recetasdecocina.R;
import com.melvero.recetasdecocina.WebActivity;

import net.norderio.androidapps.AppTest;
import net.norderio.androidapps.data.UserSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.AdServer;

/** The older version's screen, opened as a push or a link opens it, around the site at app_url. */
public class WebActivityTest extends AppTest {
    /**
     * Added to every site URL after the app's own parameters: the device's SDK level as versionSo,
     * and the device id.
     */
    private static final String DEVICE = "&versionSo=" + Build.VERSION.SDK_INT + "&device_id=0123456789abcdef";
    /**
     * The home page as loaded with no link or push: the site root with appSo, appVersion and the
     * device part.
     */
    private static final String HOME = "https://localhost/?appSo=android&appVersion=1.0" + DEVICE;

    private AdServer ads;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void resetAds() throws Exception {
        // Reset before each test, because the checks count the recorded requests, for example
        // exactly one checkVersion.
        ads = server.ads();
        ads.reset();
    }

    private static WebActivity start(Intent intent) {
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    private WebActivity startHome() {
        return start(new Intent(app, WebActivity.class));
    }

    /** The page writes a command to its console. */
    private static void console(String command) {
        // Hands the message to the WebChromeClient as if the page had called console.log, then
        // runs what that posted on the main thread.
        shadowOf(WebActivity.webView).getWebChromeClient().onConsoleMessage(new ConsoleMessage(command, "", 1, ConsoleMessage.MessageLevel.LOG));
        idle();
    }

    private static String lastUrl() {
        // webView is a static field of WebActivity, shared by every instance these tests start.
        return shadowOf(WebActivity.webView).getLastLoadedUrl();
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A resolve result whose activity is packageName + ".Main", which is enough for the package
     * manager to name a handler.
     */
    private static ResolveInfo app(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The delimiter \A matches only at the start of input, so next() returns the whole
            // body; Scanner.next throws on an empty body.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private boolean pushOpened(String pushId) {
        try {
            JSONObject device = server.store().deviceOf("0123456789abcdef");
            // The opened array is compared as JSON text, so any entry containing the push id
            // counts; a missing array or any other error fails the test instead of waiting.
            return device != null && device.getJSONArray("opened").toString().contains(pushId);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void showsTheSitesPageAndHandsOtherLinksOn() throws Exception {
        WebActivity web = start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/paella-receta-123.html")));
        // The http link paella-receta-123.html becomes https with the path
        // deepLinkType/receta/deepLinkParams/123, followed by the app and device parameters.
        String recipe = "https://localhost/index/index/deepLinkType/receta/deepLinkParams/123?appSo=android&appVersion=1.0" + DEVICE;
        assertEquals(recipe, lastUrl());
        // The test server serves that page, and it defines the putPicture function that the
        // picture test relies on.
        assertTrue(fetch(recipe).contains("function putPicture(path)"));
        // Once a page finishes loading, the shared WebView is placed in this screen's
        // container_web.
        shadowOf(WebActivity.webView).getWebViewClient().onPageFinished(WebActivity.webView, recipe);
        assertSame(web.findViewById(R.id.container_web), WebActivity.webView.getParent());
        // Its own layout: none of the main screen's drawer, toolbar, tabs or publish button.
        assertNull(web.findViewById(R.id.drawer_layout));

        // A failed load swaps in the bundled error page; opening the asset shows that it is
        // packaged.
        shadowOf(WebActivity.webView).getWebViewClient().onReceivedError(WebActivity.webView, -2, "net::ERR_NAME_NOT_RESOLVED", recipe);
        assertEquals("file:///android_asset/error.html", lastUrl());
        web.getAssets().open("error.html").close();

        Uri other = Uri.parse("https://www.example.com/receta");
        // A handler in another package is registered for the outside link, so the push can be
        // handed on to it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, other), app("org.example.browser"));
        WebActivity push = start(new Intent(app, WebActivity.class).putExtra("url", other.toString()).putExtra("push_id", "push-7"));
        Intent browser = next(push);
        assertEquals(other, browser.getData());
        assertEquals("org.example.browser", browser.getPackage());
        // A push to another site starts the outside handler and finishes WebActivity, and the push
        // is still reported as opened.
        assertTrue(push.isFinishing());
        waitUntil(() -> pushOpened("push-7"));

        // A push to the site with a query keeps it, also when the page reloads as after a sign-in.
        start(new Intent(app, WebActivity.class).putExtra("url", "https://localhost/receta/931?utm=push").putExtra("push_id", "push-8"));
        String withQuery = "https://localhost/receta/931?utm=push&appSo=android&appVersion=1.0" + DEVICE;
        assertEquals(withQuery, lastUrl());
        // Reloading the current URL with device info does not add the parameters a second time;
        // they follow the push's own query after &.
        WebActivity.loadPageWithDeviceInfo(WebActivity.currentUrl, app);
        assertEquals(withQuery, lastUrl());
    }

    @Test
    public void pageCommandsOpenWhatTheyName() throws Exception {
        WebActivity web = startHome();
        assertEquals(HOME, lastUrl());

        // The share command splits on ";:;" into title and link, and the text sent is "title -
        // link" inside a chooser.
        console("share: Paella;:;https://localhost/paella-receta-1.html");
        Intent share = next(web).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Paella - https://localhost/paella-receta-1.html", share.getStringExtra(Intent.EXTRA_TEXT));

        console("abrir: https://www.example.com/menu");
        assertEquals("https://www.example.com/menu", next(web).getDataString());

        console("contactar");
        // The contact command opens a chooser around a mail intent, and the address is the
        // scheme-specific part of its data.
        assertEquals("contact@mail.example", ((Intent) next(web).getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart());

        console("valorar");
        assertEquals("market://details?id=com.melvero.recetasdecocina", next(web).getDataString());
        // Rating opens the store page for the app's package and records Voted in the "App"
        // preferences.
        assertTrue(app.getSharedPreferences("App", 0).getBoolean("Voted", false));

        console("video: dQw4w9WgXcQ");
        Intent video = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals("dQw4w9WgXcQ", video.getStringExtra("video"));
        // The video start also sits in the plain started list; taking it off keeps the later
        // next(web) calls on later starts.
        next(web);

        console("clear cache");
        assertEquals(HOME, lastUrl());

        shadowOf(WebActivity.webView).getWebViewClient().onReceivedError(WebActivity.webView, -2, "net::ERR_NAME_NOT_RESOLVED", HOME);
        // After an error page, reload loads the page that failed again, not the error page.
        console("reload");
        assertEquals(HOME, lastUrl());

        console("language: pt");
        assertEquals("pt", app.getSharedPreferences("WebActivity", 0).getString("locale", null));
        Intent again = next(web);
        assertEquals(WebActivity.class.getName(), again.getComponent().getClassName());
        // A language change stores the locale in the "WebActivity" preferences and restarts the
        // screen with CLEAR_TOP.
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void picturesAndSignInsComeBackToThePage() throws Exception {
        WebActivity web = startHome();

        console("selectPicture: avatar");
        Intent chooser = shadowOf(web).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/images/media/5");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A small PNG is served for the picked content URI, so the screen can read it and upload
        // it.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(web).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // The upload is waited for; then the page's putPicture receives the image URL the server
        // answered with.
        waitUntil(() -> "javascript:putPicture('https://localhost/img/up1.jpg')".equals(lastUrl()));

        console("capturePicture: avatar");
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(web).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1 with the permission granted runs the command again, handed back to the
        // page as a console.log of the same line.
        web.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("javascript:console.log('capturePicture: avatar')", lastUrl());

        // Google's sign-in activity hands back the account; the server logs the device's user in.
        console("googleLogin");
        Intent google = shadowOf(web).getNextStartedActivityForResult().intent;
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"g-2002\",\"email\":\"bruno@example.com\","
                + "\"displayName\":\"Bruno\",\"expirationTime\":\"4102444800\",\"obfuscatedIdentifier\":\"g-2002\",\"grantedScopes\":[\"email\"]}");
        shadowOf(web).receiveResult(google, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        // The wait ends once the session holds the nick tied to that account and the home page has
        // been loaded again.
        waitUntil(() -> "bruno".equals(UserSession.getNickname()) && HOME.equals(lastUrl()));

        // Facebook's login starts its login activity (its account then comes from the Graph API).
        console("facebookLogin");
        assertEquals("com.facebook.FacebookActivity", shadowOf(web).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void removeAdsAsksThePriceAndAdsStayOn() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Binding to the billing service yields this binder, so the screen can ask for the price.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), new IInAppBillingService.Stub());
        WebActivity web = startHome();

        console("disablePubli");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Quita la publicidad por 1,99 €.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        AlertDialog price = ShadowAlertDialog.getLatestAlertDialog();
        price.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting the price starts no purchase screen here, so the ads stay on.
        assertNull(shadowOf(web).getNextStartedActivity());

        console("ask for publi");
        // The page's question about ads is answered with setShowPubli(true), and the ad fragment
        // is in the layout.
        assertEquals("javascript: setShowPubli(true)", lastUrl());
        assertTrue(web.findViewById(R.id.adFragment) != null);

        // Bought where billing works: the store's purchase screen hands back the product and the ads go.
        Intent bought = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"publi\",\"purchaseToken\":\"t1\"}");
        // The purchase screen's result comes back on request code 1001; data naming the "publi"
        // product removes the ad fragment and tells the page.
        shadowOf(web).callOnActivityResult(1001, Activity.RESULT_OK, bought);
        idle();
        assertEquals("javascript: setShowPubli(false)", lastUrl());
        assertNull(web.findViewById(R.id.adFragment));
        console("disablePubli");
        // A second removal attempt only shows the already-bought toast.
        assertEquals(app.getString(R.string.yaComprado), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void promotionAdIsShownAndItsActionsReportedOnce() throws Exception {
        ads.notice = new JSONObject().put("title", "Bienvenido").put("text", "Ofertas <b>para ti</b>").put("accept", "Entendido");
        startHome();
        console("loadBeleader");
        // After loadBeleader the page gets a Ready analytics event, and the first version check
        // names the app.
        waitUntil(() -> "javascript: analyticsEvent('Beleader', 'Ready')".equals(lastUrl()));
        Map<String, String> check = ads.requests("checkVersion").get(0);
        assertEquals("recetasdecocina", check.get("app"));
        // The version check shows its first-run notice.
        waitUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && "Bienvenido".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))));
        // The first ad request asks for the "web" space.
        assertEquals("web", ads.requests("requestAd").get(0).get("espacio"));

        console("interstitial");
        Dialog popUp = ShadowDialog.getLatestDialog();
        assertTrue(popUp.isShowing());
        Button accept = find(popUp.getWindow().getDecorView(), Button.class, "Lo quiero");
        accept.performClick();
        // The second tap on the same button must not be reported, so exactly two reports arrive:
        // the view and one accept.
        accept.performClick();
        waitUntil(() -> ads.requests("sendData").size() == 2);
        assertFalse(popUp.isShowing());
        List<Map<String, String>> sent = ads.requests("sendData");
        assertEquals("visualizado", sent.get(0).get("accion"));
        assertEquals("botonAceptar", sent.get(1).get("accion"));
        assertEquals("S", sent.get(1).get("aceptado"));
        assertEquals("101", sent.get(1).get("anunid"));
        assertEquals("sesion1", sent.get(1).get("sesid"));

        // The version is checked once; the next ad is only requested.
        console("loadBeleader");
        waitUntil(() -> ads.requests("requestAd").size() == 2);
        // The second load skips the version check and only requests another ad.
        assertEquals(1, ads.requests("checkVersion").size());
    }

    @Test
    public void promotionBannerFromALayoutOpensItsLink() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet layout = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.spsAppName, "recetasdecocina")
                .addAttribute(R.attr.spsAppSpace, "banner")
                .addAttribute(R.attr.spsSize, "320x50")
                .addAttribute(R.attr.spsLoadSps, "true")
                .build();
        FrameLayout root = new FrameLayout(host);
        host.setContentView(root);
        SpsView banner = new SpsView(host, layout);
        root.addView(banner, new FrameLayout.LayoutParams(0, 0));
        // The banner loads its ad by itself, and ends with that ad as its single child view.
        waitUntil(() -> banner.getChildCount() == 1);

        assertEquals("3", ads.requests("requestAd").get(0).get("tipo"));
        // The zero width it was added with becomes MATCH_PARENT.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, banner.getLayoutParams().width);
        // One report is sent before any click; clicking the image opens the ad's link and sends a
        // second report, abrirURL.
        waitUntil(() -> ads.requests("sendData").size() == 1);
        find(banner, ImageView.class, null).performClick();
        assertEquals("https://shop.example/promo?ad=102", shadowOf(host).getNextStartedActivity().getDataString());
        waitUntil(() -> ads.requests("sendData").size() == 2);
        assertEquals("abrirURL", ads.requests("sendData").get(1).get("accion"));
    }

    /** A request of the page as the WebView reports it when it fails. */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; the rest is a plain GET with no headers and
        // no redirect.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void onlyAFailedPageShowsTheErrorPage() {
        startHome();
        WebViewClient client = shadowOf(WebActivity.webView).getWebViewClient();
        WebResourceError notFound = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };

        // An image, script or ad of the page that fails leaves the page.
        client.onReceivedError(WebActivity.webView, request("https://ads.example/banner.js", false), notFound);
        // A failed request that is not for the main frame leaves HOME as the last URL.
        assertEquals(HOME, lastUrl());

        client.onReceivedError(WebActivity.webView, request(HOME, true), notFound);
        assertEquals("file:///android_asset/error.html", lastUrl());

        // A WhatsApp link on a device without WhatsApp is taken and nothing opens.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(WebActivity.webView, "whatsapp://send?text=Paella"));
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type, String text) {
        // Searches depth-first, the view before its children; a non-null text casts the view to
        // Button, so it is only used with Button types.
        if (type.isInstance(view) && (text == null || text.equals(((Button) view).getText().toString()))) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Returns null when no view in the tree matches.
        return null;
    }
}
