/*
 * Hosts one WebView that shows the app's web pages and links the page to native features. The page
 * sends commands by writing fixed console messages, which onConsoleMessage dispatches to dialogs,
 * ads, logins, sharing, camera, gallery and billing. Native code answers by loading "javascript:"
 * URLs that call page functions. publiStatus is shared by billing, the ad loaders and the page,
 * and most ad paths check it. onCreate picks the language, resolves the start URL from deep links
 * or push extras, hands URLs outside the app domain to other apps, and otherwise builds the
 * WebView, which joins the layout only after its first page finishes.
 */
package com.melvero.recetasdecocina;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.dorrovio.sps.SpsLib;
import com.dorrovio.sps.SpsListener;
import com.melvero.recetasdecocina.util.AppHelper;
import com.melvero.recetasdecocina.util.CacheHelper;
import com.melvero.recetasdecocina.util.FileHelper;
import com.melvero.recetasdecocina.util.ServerHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the connection-failure listener because onCreate passes this activity as both the
 * lifecycle owner and the failure listener to enableAutoManage.
 */
public class WebActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Camera target file, created just before the capture intent with request code 2002 starts;
     * onActivityResult reads the photo back from it.
     */
    private File photoFile;

    /**
     * Static so that the static helpers below, and any other class, can drive the page; it holds
     * the view built by the latest onCreate.
     */
    public static WebView webView;
    /**
     * Start URL resolved in onCreate from the app_url resource, a deep link or a push extra; the
     * "reload" console command loads it again.
     */
    public static String currentUrl;
    /**
     * Created in onCreate; page starts show it and page finishes hide it, but only after the first
     * page has loaded.
     */
    public static ProgressDialog progressDialog;
    /**
     * AdMob banner and shared request, both set by AdFragment.onActivityCreated; they stay null if
     * the layout has no adView.
     */
    public static AdView adView;
    /**
     * Facebook banner built by AdFragment next to adView; showBanner prefers it when it exists.
     */
    public static com.facebook.ads.AdView facebookBanner;
    /**
     * Primary and fill interstitials, each rebuilt by its own load method; "interstitial" tries
     * the primary first, then the fill.
     */
    private InterstitialAd facebookInterstitial;
    private InterstitialAd facebookInterstitialFill;
    public static AdRequest adRequest;
    /**
     * Created by loadBeleader; "interstitial" uses it only while beleaderReady is true.
     */
    private static SpsLib spsLib;
    /**
     * Set by billingConnection when the billing service connects and cleared on disconnect; the
     * price query, the purchase dialog and onDestroy all depend on it.
     */
    IInAppBillingService billingService;
    private com.google.android.gms.ads.InterstitialAd adxInterstitial;
    private GoogleApiClient googleApiClient;
    Context appContext;
    private Context activityContext;
    /**
     * Counts the "track page" console messages received by this instance.
     */
    public int trackPageCount = 0;
    /**
     * votingShown is set once a voting or mail dialog has been shown, blocking further voting
     * dialogs in this instance; votingChecked lets showFavoriteVoting run its check at most once
     * per instance.
     */
    public boolean votingShown = false, votingChecked = false;
    public static CallbackManager callbackManager;
    /**
     * False until the first onPageFinished moves the WebView into the layout; it decides whether
     * the progress dialog appears and whether Back goes to the page or closes the activity.
     */
    public static boolean pageLoaded = false;
    /**
     * pendingPermissionScript holds the capturePicture console message while storage permission is
     * requested, so it can be replayed on grant; language is set in onCreate and picks the
     * localized error page.
     */
    String pendingPermissionScript, language = "";
    /**
     * Set by showBanner only when a banner view exists; together with publiStatus 10 it makes each
     * "track page" message call toggleAds.
     */
    private boolean bannerVisible = false;
    /**
     * Text after "selectPicture: " or "capturePicture: ", passed to the upload when the picker or
     * camera returns.
     */
    private String pictureTarget;

    /**
     * 0 until known. 10 means ads apply: the device is unregistered or billing reports no
     * purchase. 20 comes from billing, a completed purchase or the page. 30 comes only from the
     * page. Both 20 and 30 remove the banner.
     */
    private int publiStatus = 0;

    final int initialStatus = 1;

    /**
     * True from onAdReadyToShow until the ad closes or reports it will not show; it gives spsLib
     * first place in the "interstitial" chain.
     */
    private boolean beleaderReady = false;

    public WebActivity() {
    }

    /**
     * CLEAR_TOP reuses an existing instance in the task and drops activities above it; NEW_TASK
     * lets a non-activity context, such as the application context, start it.
     */
    public static void launch(Context c) {
        Intent intent = new Intent(c, WebActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(intent);
    }

    /**
     * The path is placed inside a single-quoted JavaScript string, so it reaches putPicture
     * unchanged only if it holds no quote or backslash; webView must already exist.
     */
    public static void sendPictureToPage(String currentPicturePath) {
        webView.loadUrl("javascript:putPicture('" + currentPicturePath + "')");
    }

    /**
     * Hides the progress dialog, then appends the device query parameters with the right
     * separator: "/a" becomes "/a?appSo=android&appVersion=…", while "/a?b=1" becomes
     * "/a?b=1&appSo=android&…". progressDialog and webView must already exist from onCreate.
     */
    public static void loadPageWithDeviceInfo(String pageUrl, Context context) {
        progressDialog.hide();
        webView.loadUrl(pageUrl + (pageUrl.contains("?") ? "&" : "?") + "appSo=android&appVersion=" + AppHelper.getAppVersion(context) + "&versionSo=" + Build.VERSION.SDK_INT + "&device_id=" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    private static boolean isAppDomainUrl(String url, String domain) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null
                || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            return false;
        }
        String domainHost = Uri.parse(domain.contains("://") ? domain : "http://" + domain).getHost();
        if (domainHost == null || domainHost.isEmpty()) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        domainHost = domainHost.toLowerCase(Locale.US);
        // Both hosts are lowercased with a fixed locale so case never decides a match, and the
        // leading dot makes the suffix test stop at a label boundary.
        return host.equals(domainHost) || host.endsWith("." + domainHost);
    }

    /**
     * Same URL building as loadPageWithDeviceInfo, but it uses appContext and leaves the progress
     * dialog alone, so it must run after onCreate sets appContext.
     */
    private void loadPage(String  pageUrl) {
        webView.loadUrl(pageUrl + (pageUrl.contains("?") ? "&" : "?") + "appSo=android&appVersion=" + AppHelper.getAppVersion(appContext) + "&versionSo=" + Build.VERSION.SDK_INT + "&device_id=" + Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /**
     * Bound in onCreate. On connect it asks AppHelper whether the item is owned and sets
     * publiStatus to 20 or 10, which can overwrite a value set earlier by onCreate or by the page.
     */
    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            if (AppHelper.isPubliPurchased(getApplicationContext(), billingService)) {
                publiStatus = 20;
            } else {
                publiStatus = 10;
            }
        }
    };

    /**
     * Looks up the price of the "publi" item on a background thread and shows the purchase dialog
     * only when a price comes back. An owned item, a non-zero response, no matching entry, or any
     * exception during the query (for example before billing connects) all give "", so no dialog
     * appears.
     */
    private void fetchPublicityPrice() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... value) {
                try {
                    if (AppHelper.isPubliPurchased(appContext, billingService)) {
                        return "";
                    } else {
                        ArrayList<String> skuList = new ArrayList<>();
                        skuList.add("publi");
                        Bundle querySkus = new Bundle();
                        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                        // Billing API version 3, in-app type; the request bundle lists only the
                        // "publi" item.
                        Bundle skuDetails = billingService.getSkuDetails(3, getPackageName(), "inapp", querySkus);

                        // Zero is the billing result code for success; any other code skips the
                        // list and returns "".
                        int response = skuDetails.getInt("RESPONSE_CODE");
                        String responseList = "";
                        if (response == 0) {
                            ArrayList<String> responseLista = skuDetails.getStringArrayList("DETAILS_LIST");

                            // Returns the price of the first entry whose productId is "publi"; any
                            // other entries are ignored.
                            for (String thisResponse : responseLista) {
                                JSONObject object = new JSONObject(thisResponse);
                                responseList = object.getString("productId");
                                String price = object.getString("price");
                                if (responseList.equals("publi")) {
                                    return price;
                                }
                            }
                        }
                        return "";
                    }
                } catch (Exception e) {
                    return "";
                }
            }

            // onPostExecute runs on the main thread, so the dialog can be built here.
            protected void onPostExecute(String value) {
                onPriceLoaded(value);
            }

            void onPriceLoaded(String value) {
                if (!value.equals("")) {
                    showPublicityDialog(value);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Fills the price into the message's "%s". The positive button asks billing for a buy intent
     * and, on response code 0, starts the purchase flow with request code 1001, which
     * onActivityResult handles. Any failure is swallowed, so the dialog just closes with no
     * feedback.
     */
    private void showPublicityDialog(String price) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.dialog_publi));
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setMessage(getString(R.string.dialog_publi_msg).replace("%s", price));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_publi_positive), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                try {
                    // Arguments are API version 3, package, item "publi", type "inapp" and a fixed
                    // developer payload string.
                    Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), "publi", "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");

                    Log.v("inAPP", "buyIntentBundle: " + buyIntentBundle.getInt("RESPONSE_CODE"));

                    if (buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        // The three zeros are the flags mask, flag values and extra flags for the
                        // sender; the request code 1001 routes the result to the purchase branch.
                        startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                    }
                } catch (Exception e) {
                }
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_negativo), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    public static void showProgress() {
        progressDialog.show();
    }

    /**
     * Skips when the item is owned or the placement resource is empty. Each call builds a new ad
     * object and drops the old one. The listener reports every event to the page's analyticsEvent,
     * and reloading after a dismiss or click keeps an ad ready for the next "interstitial".
     */
    private void loadFacebookInterstitial() {
        if (publiStatus == 20) return;
        if (getString(R.string.facebook_interstitial).isEmpty()) return;

        facebookInterstitial = new InterstitialAd(this, getString(R.string.facebook_interstitial));

        // Set listeners for the Interstitial Ad
        facebookInterstitial.setAdListener(new InterstitialAdListener() {

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                webView.loadUrl("javascript: analyticsEvent('Facebook Ads', 'Displayed')");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                webView.loadUrl("javascript: analyticsEvent('Facebook Ads', 'Dismissed')");

                // Load another interstitial for the next trigger.
                facebookInterstitial.loadAd();
            }

            @Override
            public void onError(Ad ad, AdError error) {
                // Ad error callback
                webView.loadUrl("javascript: analyticsEvent('Facebook Ads', 'Error: " + error.getErrorMessage() + "')");
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial loaded successfully
                webView.loadUrl("javascript: analyticsEvent('Facebook Ads', 'Loaded')");
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
                webView.loadUrl("javascript: analyticsEvent('Facebook Ads', 'Clicked')");

                // Load another interstitial for the next trigger.
                facebookInterstitial.loadAd();
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });

        facebookInterstitial.loadAd();
    }

    /**
     * Same flow as loadFacebookInterstitial, but for the fill placement, which "interstitial"
     * falls back to when the primary ad is not loaded.
     */
    private void loadFacebookInterstitialFill() {
        if (publiStatus == 20) return;
        if (getString(R.string.facebook_interstitial_fill).isEmpty()) return;

        facebookInterstitialFill = new InterstitialAd(this, getString(R.string.facebook_interstitial_fill));

        // Set listeners for the Interstitial Ad
        facebookInterstitialFill.setAdListener(new InterstitialAdListener() {

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                webView.loadUrl("javascript: analyticsEvent('Facebook Ads', 'Displayed')");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                webView.loadUrl("javascript: analyticsEvent('Facebook Ads', 'Dismissed')");

                // Load another interstitial for the next trigger.
                facebookInterstitialFill.loadAd();
            }

            @Override
            public void onError(Ad ad, AdError error) {
                // Ad error callback
                webView.loadUrl("javascript: analyticsEvent('Facebook Ads', 'Error: " + error.getErrorMessage() + "')");
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial loaded successfully
                webView.loadUrl("javascript: analyticsEvent('Facebook Ads', 'Loaded')");
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
                webView.loadUrl("javascript: analyticsEvent('Facebook Ads', 'Clicked')");

                // Load another interstitial for the next trigger.
                facebookInterstitialFill.loadAd();
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });

        facebookInterstitialFill.loadAd();
    }


    /**
     * Builds an AdMob interstitial and starts loading it. Unlike the Facebook loaders, it checks
     * neither publiStatus nor an empty unit id. Closing the ad loads a fresh request, so one is
     * ready for the next "interstitial".
     */
    private void loadAdxInterstitial() {
        adxInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
        adxInterstitial.setAdUnitId(getString(R.string.interstitial_ad_unit));
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        adxInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                adxInterstitial.loadAd(adRequestBuilder.build());
            }
        });

        adxInterstitial.loadAd(adRequestBuilder.build());
    }

    /**
     * Returns when the item is owned or either config resource is empty. Otherwise it resets the
     * ready flag, builds a new SpsLib on the activity context, keeps the app open when the popup
     * closes, and starts preparation with getReady. The listener flips beleaderReady and reports
     * state to the page.
     */
    private void loadBeleader() {
        if (
                publiStatus == 20 ||
                        getString(R.string.beleaderApp).isEmpty() ||
                        getString(R.string.beleaderSpace).isEmpty()
                ) return;

        beleaderReady = false;

        spsLib = new SpsLib(activityContext);
        spsLib.setAppName(getString(R.string.beleaderApp));
        spsLib.setAppSpace(getString(R.string.beleaderSpace));
        spsLib.setCloseAppWhenClosePopUp(false);

        spsLib.setSpsListener(new SpsListener() {
            @Override
            public void onAdReadyToShow(int width, int height) {
                super.onAdReadyToShow(width, height);
                beleaderReady = true;
                webView.loadUrl("javascript: analyticsEvent('Beleader', 'Ready')");
            }

            @Override
            public void onAdClose() {
                super.onAdClose();
                beleaderReady = false;
            }

            @Override
            public void onAdNotShow() {
                super.onAdNotShow();
                beleaderReady = false;
                webView.loadUrl("javascript: analyticsEvent('Beleader', 'Not ready')");
            }

            @Override
            public void onError(String error) {
                super.onError(error);
                webView.loadUrl("javascript: analyticsEvent('Beleader', 'Error: " + error + "')");
            }

        });
        spsLib.getReady();
    }

    /**
     * Shows at most one banner, the Facebook one if it exists, else AdMob. bannerVisible becomes
     * true only when a view was shown, which is what enables the toggling on "track page".
     */
    private void showBanner() {
        if (facebookBanner != null) {
            facebookBanner.setVisibility(View.VISIBLE);
            bannerVisible = true;
        } else if (adView != null) {
            adView.setVisibility(View.VISIBLE);
            bannerVisible = true;
        }
    }

    /**
     * Detaches the ad fragment's container from its parent. Once it is removed, findViewById
     * returns null, so a second call does nothing.
     */
    private void removeAdBanner() {
        View v = findViewById(R.id.adFragment);
        if (v != null) {
            ViewGroup parent = (ViewGroup) v.getParent();
            parent.removeView(v);
        }
    }

    /**
     * The sign-in screen returns through onActivityResult with RC_SIGN_IN; googleApiClient must
     * already be built in onCreate.
     */
    private void startGoogleLogin() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * The result callback is empty and any exception is swallowed, so a failed sign-out is silent.
     */
    private void googleLogout() {
        try {
            Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the static CallbackManager on each call; onActivityResult hands every unmatched
     * request code to it, which is how the login result arrives. On success it asks the Graph API
     * for the user's own profile and passes the fields to ServerHelper.login.
     */
    private void startFacebookLogin() {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {

                System.out.println("Success");

                GraphRequest.newMeRequest(result.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        if (response.getError() != null) {
                            System.out.println("ERROR");
                        } else {
                            System.out.println("Success");
                            try {
                                String jsonresult = String.valueOf(object);
                                System.out.println("JSON Result" + jsonresult);

                                String firstName = "";

                                if (object.has("first_name")) {
                                    firstName = object.getString("first_name");
                                } else if (object.has("name")) {
                                    firstName = object.getString("name");
                                }

                                String lastName = firstName;
                                if (object.has("last_name")) {
                                    lastName = object.getString("last_name");
                                }

                                String email = lastName;
                                if (object.has("email")) {
                                    email = object.getString("email");
                                }

                                // ServerHelper.login receives the Graph id first, then the derived
                                // email value and two empty strings, with the flag true.
                                ServerHelper.login(new String[]{object.getString("id"), email, "", ""}, true, appContext);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).executeAsync();
            }


            @Override
            public void onCancel() {
                Log.d("LOGIN", "On cancel");
            }

            @Override
            public void onError(FacebookException error) {
                Log.d("LOGIN", error.toString());
            }
        });
    }

    /**
     * Runs its check once per instance and not after a voting dialog has been shown. With the
     * "App" prefs it acts by case: Gusta set and not Voted goes straight to the voting dialog;
     * neither set asks whether the user likes the app; Voted set does nothing. Example: a first
     * favorite asks the question, and "yes" stores Gusta, so a later instance goes straight to
     * voting until Voted is stored.
     */
    private void showFavoriteVoting() {
        if (votingShown || votingChecked) {
            return;
        }
        votingChecked = true;

        final SharedPreferences prefs = getSharedPreferences("App", Context.MODE_PRIVATE);
        Boolean Voted = prefs.getBoolean("Voted", false);
        Boolean Gusta = prefs.getBoolean("Gusta", false);

        if (Gusta && !Voted) {
            showVotingDialog();
        } else if (!Voted) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(getString(R.string.votingTitle));
            alertDialog.setIcon(R.mipmap.ic_launcher);
            alertDialog.setMessage(getString(R.string.votingMessage).replace("%s", getString(R.string.app_name)));
            // "Yes" stores Gusta before opening the voting dialog, so the like question is never
            // asked again; "No" opens the mail dialog instead.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dialog_positivo), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences prefs = getSharedPreferences("App", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("Gusta", true);
                    editor.apply();

                    showVotingDialog();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dialog_negativo), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showMailDialog();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Shows the rating dialog only if it has not been shown in this instance and Voted is not
     * stored. "Yes" and "never" store Voted, so it never returns; "not now" stores nothing, so a
     * later instance can show it again. votingShown is set right after show.
     */
    private void showVotingDialog() {
        if (votingShown) {
            return;
        }

        // Get shared preferences
        final SharedPreferences prefs = getSharedPreferences("App", Context.MODE_PRIVATE);
        // Get voted flag
        Boolean Voted = prefs.getBoolean("Voted", false);
        if (!Voted) {
            // Track dialog opened
            webView.loadUrl("javascript: analyticsEvent('Dialog Valorar', 'opened')");

            // Show dialog
            final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(getString(R.string.dialog_title));
            alertDialog.setIcon(R.mipmap.ic_launcher);
            alertDialog.setMessage(getString(R.string.dialog_msg));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dialog_positive), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Track button click
                    webView.loadUrl("javascript: analyticsEvent('Dialog Valorar', 'si')");
                    dialog.cancel();

                    // Alter shared preferences
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("Voted", true);
                    editor.apply();

                    try {
                        // The market scheme opens the store app; when no activity handles it, the
                        // web store page opens instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                                + getPackageName())));
                    }
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.dialog_neutral), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Track button click
                    webView.loadUrl("javascript: analyticsEvent('Dialog Valorar', 'ahora no')");
                    // Close dialog
                    alertDialog.dismiss();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dialog_negative), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Track button click
                    webView.loadUrl("javascript: analyticsEvent('Dialog Valorar', 'nunca')");

                    // Alter shared preferences
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("Voted", true);
                    editor.apply();

                    // Close dialog
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();

            votingShown = true;
        }
    }

    /**
     * The positive and negative buttons both store Voted, so neither the like question nor the
     * rating dialog returns; the neutral button only closes. The positive button opens a mail
     * chooser whose subject is the mailDialogSubject resource with the app name in place of "%s".
     */
    private void showMailDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.mailDialogTitle));
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setMessage(getString(R.string.mailDialogMessage));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dialog_positive), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                SharedPreferences prefs = getSharedPreferences("App", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("Voted", true);
                editor.apply();
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "contact@mail.example", null));
                String mailSubject = getString(R.string.mailDialogSubject).replace("%s", getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
                intent.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(intent, getString(R.string.mailDialogSend)));
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.dialog_neutral), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dialog_negative), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences prefs = getSharedPreferences("App", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("Voted", true);
                editor.apply();
                alertDialog.dismiss();
            }
        });
        alertDialog.show();

        votingShown = true;
    }

    /**
     * A positive answer finishes the activity; a negative answer only closes the dialog.
     */
    private void confirmClose() {
        new AlertDialog.Builder(WebActivity.this)
                .setTitle(getString(R.string.closeTitle))
                .setMessage(getString(R.string.closeMessage))
                .setPositiveButton(getString(R.string.dialog_positivo), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_negativo), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setIcon(R.mipmap.ic_launcher)
                .show();
    }

    // GOOGLE API CLIENT CONNECTION FAILED
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("LOGIN_RG_ERROR", "onConnectionFailed:" + connectionResult);
    }

    /**
     * Swaps which banner is visible and reloads the hidden one. Trace: adView shown, so it is
     * hidden, reloaded, and facebookBanner is shown; on the next call adView is not shown, so
     * facebookBanner is hidden and reloaded, and adView is shown. Both banner views from
     * AdFragment must exist before it is called.
     */
    public void toggleAds() {

        if (adView.isShown()) {

            adView.setVisibility(View.GONE);
            adView.loadAd(adRequest);

            if (facebookBanner != null) {
                facebookBanner.setVisibility(View.VISIBLE);
            } else {
                adView.setVisibility(View.VISIBLE);
            }

        } else {

            facebookBanner.setVisibility(View.GONE);
            facebookBanner.loadAd();

            if (adView != null) {
                adView.setVisibility(View.VISIBLE);
            } else {
                facebookBanner.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Routes results by request code: 2001 gallery, 1001 purchase, 2002 camera, RC_SIGN_IN Google,
     * 3001 video (nothing to do). Every other code goes to the Facebook CallbackManager. A
     * cancelled gallery or camera result calls the page's noPermission().
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        // SELECT PICTURE FROM GALLERY
        if (requestCode == 2001) {
            if (resultCode == RESULT_OK) {
                // The picker returns a content URI; the bitmap is decoded from it and uploaded to
                // the upload_url resource for the stored pictureTarget.
                Uri photoUri = data.getData();
                Bitmap selectedImage;
                try {
                    selectedImage = MediaStore.Images.Media.getBitmap(this.getContentResolver(), photoUri);
                    ServerHelper.uploadPicture(selectedImage, pictureTarget, getApplicationContext().getString(R.string.upload_url), appContext);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                webView.loadUrl("javascript:noPermission()");
            }
        } else if (requestCode == 1001) {

            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // Only a successful result whose productId is "publi" removes the banner, sets
            // publiStatus to 20 and tells the page to stop showing ads; a JSON error is only
            // logged.
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    if (sku.equals("publi")) {
                        removeAdBanner();
                        publiStatus = 20;
                        webView.loadUrl("javascript: setShowPubli(false)");
                        Log.v("InAPP", "You have bought the " + sku);
                    }
                } catch (JSONException e) {
                    Log.v("InAPP", "Error");
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 2002) {
            if (resultCode == RESULT_OK) {
                try {
                    // The camera wrote to photoFile through EXTRA_OUTPUT, so the image is read
                    // from that file rather than from the result intent.
                    Bitmap selectedImage = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.fromFile(photoFile));
                    ServerHelper.uploadPicture(selectedImage, pictureTarget, getApplicationContext().getString(R.string.upload_url), appContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                webView.loadUrl("javascript:noPermission()");
            }
        } else if (requestCode == RC_SIGN_IN) {
            // GOOGLE LOGIN CALLBACK
            AppHelper.handleGoogleSignIn(Auth.GoogleSignInApi.getSignInResultFromIntent(data), appContext);
        } else if (requestCode == 3001) {
        } else {
            // FACEBOOK LOGIN CALLBACK
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Requests sensor-driven orientation again on each configuration change this activity
     * receives.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SET LANGUAGE
        pageLoaded = false;

        // Prefs named after this class hold locale, count_open and last_open; they are separate
        // from the "App" prefs used by the voting dialogs.
        SharedPreferences pref = getSharedPreferences(WebActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        String localeApp = pref.getString("locale", "-1");

        // "-1" means no language has been saved yet. On a first run (no count_open) the device
        // language maps es or ca to "es", pt to "pt" and anything else to "en". If count_open
        // exists, anything but pt becomes "es". Examples: first run on "ca" gives "es", first run
        // on "fr" gives "en", and "fr" with count_open 3 gives "es". The result is saved once and
        // reused.
        if (localeApp.equals("-1")) {

            String oldLocale = Locale.getDefault().getLanguage();
            int countOpen = pref.getInt("count_open", -1);

            if (countOpen != -1) {
                oldLocale = Locale.getDefault().getLanguage();
                if (oldLocale.equals("pt")) {
                    oldLocale = "pt";
                } else {
                    oldLocale = "es";
                }
            }

            switch (oldLocale) {
                case "es":
                case "ca":
                    localeApp = "es";
                    break;
                case "pt":
                    localeApp = "pt";
                    break;
                default:
                    localeApp = "en";
            }

            SharedPreferences.Editor editor = pref.edit();
            editor.putString("locale", localeApp);
            editor.apply();
        }

        // Sets the process default locale and updates the base resources before setContentView, so
        // the layout and every later getString use the chosen language.
        if (!localeApp.equals(Locale.getDefault().getLanguage())) {
            Locale locale = new Locale(localeApp);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

        setContentView(R.layout.activity_web_main);

        // Google Login
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and sends failures to onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(this).enableAutoManage(this, this).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();


        // Read after the locale override, so it holds the chosen language; it later picks the
        // error-<language>.html asset.
        language = Locale.getDefault().getLanguage();

        // Get application context
        appContext = getApplicationContext();
        activityContext = this;

        FacebookSdk.sdkInitialize(getApplicationContext());

        // An unregistered device starts with ads enabled (10). A registered device without a token
        // requests one. The billing connection may change publiStatus later.
        if (!AppHelper.isRegistered(appContext)) {
            publiStatus = 10;
        } else {
            String publiToken = AppHelper.getToken(appContext);
            if (publiToken.isEmpty()) {
                AppHelper.requestToken(appContext);
            }
        }

        /* INAPP BILLING */
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Binding by explicit package targets the Play Store billing service; flag 1 is
        // Context.BIND_AUTO_CREATE.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, billingConnection, 1);

        // Default start page: the app_url resource with "%s" replaced by app_id.
        currentUrl = getString(R.string.app_url).replace("%s", getString(R.string.app_id));

        // CHECK FOR DEEP LINKS AND PUSH URLS
        Intent launchIntent = getIntent();
        Uri data = launchIntent.getData();
        String pushUri = launchIntent.getStringExtra("url");

        // A deep link replaces the default URL. A recipe link becomes an internal recipe deep
        // link, a category link an internal search, and any other link the home page.
        if (data != null) {
            currentUrl = data.toString();

            String regex;
            // Group 3 is the number just before ".html". Example:
            // ".../pollo-al-horno-receta-4567.html" gives noticeId "4567" and the URL app_url +
            // "index/index/deepLinkType/receta/deepLinkParams/4567".
            if (currentUrl.matches("(.*)(-recetapasoapaso|-receta|-articulo|receita-de|receta-de|recipe).*-([0-9]+).html.*")) {
                regex = "(.*)(-recetapasoapaso|-receta|-articulo|receita-de|receta-de|recipe).*-([0-9]+).html.*";

                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(currentUrl);
                if (matcher.find()) {
                    String noticeId = matcher.group(3);
                    currentUrl = getString(R.string.app_url) + "index/index/deepLinkType/receta/deepLinkParams/" + noticeId;
                }
            } else if (currentUrl.matches(".*(listado_receta|receitas-de-|recipes-).*-([0-9]+)(_[0-9]*)*.*")) {

                // Group 2 is the number after the last hyphen, with any "_n" suffixes left to
                // group 3. Example: ".../recipes-chicken-88_2" gives catId "88" and deepLinkParams
                // "cat_1:88".
                regex = ".*(listado_receta|receitas-de-|recipes-).*-([0-9]+)(_[0-9]*)*";

                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(currentUrl);
                if (matcher.find()) {
                    String catId = matcher.group(2);
                    currentUrl = getString(R.string.app_url) + "index/index/deepLinkType/search/deepLinkParams/cat_1:" + catId;
                }
            } else {
                currentUrl = getString(R.string.app_url);
            }
        }

        // Checked after the deep link, so a push "url" extra wins over both; its push_id is
        // reported as opened.
        if (pushUri != null) {
            currentUrl = pushUri;
            ServerHelper.sendPushOpened(launchIntent.getStringExtra("push_id"), appContext);
        }

        // URLs outside the app domain never load here. Other apps that handle them are collected,
        // skipping this package. A match on the Play Store package or the other listed package
        // opens directly. Otherwise a single handler opens directly, several get a chooser with
        // the first as the main option, and none gives a toast. The activity finishes in every
        // case, so no WebView is built.
        if (!isAppDomainUrl(currentUrl, getString(R.string.app_domain).replace("%s", getString(R.string.app_id)))) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));
            PackageManager pm = getPackageManager();
            List<ResolveInfo> appList = pm.queryIntentActivities(intent, 0);

            Intent returnIntent;
            List<Intent> browserIntents = new ArrayList<>();

            for (ResolveInfo resInfo : appList) {
                String packageName = resInfo.activityInfo.packageName;

                if ("com.melvero.recetasdecocina".equals(packageName)) {
                    continue;
                }

                returnIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));
                returnIntent.setPackage(packageName);
                browserIntents.add(returnIntent);

                if (packageName.equals("net.norderio.uncomo") || packageName.equals("com.android.vending")) {
                    startActivity(returnIntent);
                    finish();
                    return;
                }
            }

            if (browserIntents.size() == 1) {
                startActivity(browserIntents.get(0));
            } else if (browserIntents.size() > 1) {
                // Create chooser
                Intent chooserIntent = Intent.createChooser(browserIntents.remove(0), getString(R.string.abrirCon));

                // Add others options
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, browserIntents.toArray(new Parcelable[0]));

                startActivity(chooserIntent);
            } else {
                Toast.makeText(this, "No app found", Toast.LENGTH_SHORT).show();
            }

            finish();
            return;
        }

        // CREATE WEB VIEW
        final ViewGroup container = findViewById(R.id.container_web);

        // The ad banner's fragment goes in its place in the layout
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.adFragment, new AdFragment()).commit();
        }

        // Non-cancelable, so it stays up until a page finishes and hides it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.cargando) + "...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);

        webView = new WebView(this);
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        webView.setBackgroundColor(Color.parseColor("#FFFFFF"));

        // WEBVIEW PATCH
        if (Build.VERSION.SDK_INT >= 11) {
            // The WebView draws with a software layer on API 11 and later.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // On API 10 and earlier the view asks for focus on touch down or up when it lacks it;
        // returning false leaves the touch for the WebView to handle normally.
        if (Build.VERSION.SDK_INT <= 10) {
            webView.requestFocus(View.FOCUS_DOWN);
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    return false;
                }
            });
        }

        // Console messages are the page's command channel. Whole messages are matched exactly in
        // the switch, while the default branch tests "name: value" patterns one after another.
        // Returning true consumes every message, including ones that match nothing.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {

                // Capture JS Console messages
                String consoleMessage = cm.message();

                switch (consoleMessage) {
                    case "track page":

                        // While ads apply and a banner is showing, each tracked page swaps the
                        // banner through toggleAds.
                        if (publiStatus == 10 && bannerVisible) {
                            toggleAds();
                        }

                        trackPageCount++;
                        break;

                    case "favorito":
                        showFavoriteVoting();
                        break;

                    case "valorar":
                        // Stores Voted before opening the store, so the rating dialogs never
                        // appear again.
                        final SharedPreferences prefs = getSharedPreferences("App", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("Voted", true);
                        editor.apply();

                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                                    + getPackageName())));
                        }
                        break;

                    // PUBLICITY
                    case "shouldDisablePubli":

                        // "shouldDisablePubli" offers the purchase only while ads apply.
                        // "disablePubli" shows the already-bought toast at 20 and otherwise tries
                        // the offer, which still shows nothing if the price lookup returns "".
                        if (publiStatus == 10) fetchPublicityPrice();

                        break;
                    case "disablePubli":
                        if (publiStatus == 20) {
                            Toast.makeText(getApplicationContext(), getString(R.string.yaComprado), Toast.LENGTH_LONG).show();
                        } else {
                            fetchPublicityPrice();
                        }
                        break;
                    case "contactar": {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contact@mail.example", null));
                        String mailSubject = getString(R.string.mailDialogSubject).replace("%s", getString(R.string.app_name));
                        intent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
                        intent.putExtra(Intent.EXTRA_TEXT, "");
                        startActivity(Intent.createChooser(intent, getString(R.string.mailDialogSend)));
                        break;
                    }
                    case "close app":
                        confirmClose();
                        break;
                    case "close app forzar":
                        finish();
                        break;
                    case "reload":
                        loadPage(currentUrl);
                        break;
                    case "clear cache":

                        File internalDir = appContext.getFilesDir().getAbsoluteFile();
                        // Free space and cache size are in whole megabytes (1048576 bytes each).
                        // Example: 40 MB free and a 25 MB cache clears, since 40 < 50 and 50 > 40;
                        // 40 MB free and a 15 MB cache does not, since 30 is not above 40. A cache
                        // under 1 MB rounds to 0 and never clears.
                        long freeSpace = new File(internalDir.toString()).getFreeSpace() / 1048576;

                        File directory = appContext.getCacheDir();
                        long cacheSize = CacheHelper.getSize(directory) / 1048576;

                        // Clean cache if free space is at most 2 mb, or under 50 mb and less than twice the cache size
                        if (cacheSize != 0 && (freeSpace <= 2 || (freeSpace < 50 && (2 * cacheSize) > freeSpace))) {
                            // Track cache clean
                            webView.loadUrl("javascript: analyticsEvent('Cache clear', '" + cacheSize + "mb used, " + freeSpace + "mb free')");

                            // Clean cache
                            new CacheHelper.ClearCacheTask().execute(getApplication());
                        }
                        break;

                    case "interstitial":

                        // Nothing shows when the item is owned. Otherwise the first ready source
                        // wins: the spsLib ad, the primary Facebook ad, the Facebook fill, then
                        // AdMob. If none is loaded, nothing shows.
                        if (publiStatus == 20) {

                        } else if (beleaderReady) {
                            spsLib.loadSps();
                        } else {
                            if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
                                facebookInterstitial.show();
                            } else if (facebookInterstitialFill != null && facebookInterstitialFill.isAdLoaded()) {
                                facebookInterstitialFill.show();
                            } else if (adxInterstitial != null && adxInterstitial.isLoaded()) {
                                adxInterstitial.show();
                            }
                        }
                        break;

                    case "ask for publi":
                        String showPubli = "false";
                        if (publiStatus == 10) {
                            showPubli = "true";
                        }
                        // The page gets true only for status 10; 0, 20 and 30 all give false.
                        webView.loadUrl("javascript: setShowPubli(" + showPubli + ")");
                        break;

                    case "loadBeleader":
                        loadBeleader();
                        break;

                    case "loadFacebookAds":
                        loadFacebookInterstitial();
                        break;

                    case "loadFacebookAdsFill":
                        loadFacebookInterstitialFill();
                        break;

                    case "loadAdxInterstitial":
                        loadAdxInterstitial();
                        break;

                    // Consumed on purpose with no action; device info already rides on every URL
                    // built by loadPage.
                    case "ask for device info":
                        break;

                    case "facebookLogin":
                        startFacebookLogin();
                        break;

                    case "googleLogin":
                        startGoogleLogin();
                        break;
                    case "logout":
                        googleLogout();
                        break;

                    default:
                        // Only 20 and 30 change the state; any other number leaves it as it is.
                        // The switch then applies the current state: 10 shows the banner, 20 or 30
                        // removes it. Example: "publiStatus: 10" while already at 10 shows the
                        // banner, and while still at 0 it does nothing.
                        if (consoleMessage.matches("publiStatus: ([0-9]+)")) {
                            String patternUrl = "^publiStatus: ([0-9]+)";
                            Pattern pattern = Pattern.compile(patternUrl);
                            Matcher matcher = pattern.matcher(consoleMessage);
                            if (matcher.find()) {
                                if (Integer.parseInt(matcher.group(1)) == 20) {
                                    publiStatus = 20;
                                } else if (Integer.parseInt(matcher.group(1)) == 30) {
                                    publiStatus = 30;
                                }

                                switch (publiStatus) {
                                    case 10:
                                        showBanner();
                                        break;

                                    case 20:
                                    case 30:
                                        removeAdBanner();
                                        break;
                                }
                            }
                        }

                        // Everything after "download pdf: " is passed as-is to
                        // AppHelper.downloadPdf.
                        if (consoleMessage.matches("download pdf: (.*)")) {
                            String patternUrl = "^download pdf: (.*)";
                            Pattern pattern = Pattern.compile(patternUrl);
                            Matcher matcher = pattern.matcher(consoleMessage);
                            if (matcher.find()) {
                                AppHelper.downloadPdf(matcher.group(1), appContext);
                            }
                        }

                        if (consoleMessage.matches("share: (.*)")) {
                            String patternUrl = "^share: (.*)";
                            Pattern pattern = Pattern.compile(patternUrl);
                            Matcher matcher = pattern.matcher(consoleMessage);
                            if (matcher.find()) {
                                String shareText = "";
                                // The text is split on ";:;". Exactly two parts are joined with "
                                // - ", so "Title;:;Text" shares "Title - Text"; any other count
                                // shares only the first part.
                                String[] shareArray = matcher.group(1).split(";:;");
                                if (shareArray.length == 2) {
                                    shareText = shareArray[0] + " - " + shareArray[1];
                                } else {
                                    shareText = shareArray[0];
                                }
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                startActivity(Intent.createChooser(shareIntent, getText(R.string.share_options)));
                            }
                        }

                        if (consoleMessage.matches("abrir: (.*)")) {
                            String patternUrl = "^abrir: (.*)";
                            Pattern pattern = Pattern.compile(patternUrl);
                            Matcher matcher = pattern.matcher(consoleMessage);
                            if (matcher.find()) {
                                // Opens everything after "abrir: " with whatever app handles
                                // ACTION_VIEW for that URI.
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(matcher.group(1)));
                                startActivity(i);
                            }
                        }

                        if (consoleMessage.matches("video: (.*)")) {
                            String patternUrl = "^video: (.*)";
                            Pattern pattern = Pattern.compile(patternUrl);
                            Matcher matcher = pattern.matcher(cm.message());
                            if (matcher.find()) {
                                try {
                                    // Hands the id after "video: " to YoutubeView with request
                                    // code 3001, whose result onActivityResult ignores; a failure
                                    // to start shows an error alert.
                                    Intent videoIntent = new Intent(WebActivity.this, YoutubeView.class);
                                    videoIntent.putExtra("video", matcher.group(1));
                                    startActivityForResult(videoIntent, 3001);
                                } catch (Exception e) {
                                    AlertDialog.Builder ad = new AlertDialog.Builder(WebActivity.this);
                                    ad.setTitle(getString(R.string.youtubeErrorTitle))
                                            .setMessage(getString(R.string.youtubeErrorMessage))
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();
                                }
                            }
                        }

                        // Select picture from gallery
                        if (consoleMessage.matches("selectPicture: (.*)")) {
                            String patternUrl = "^selectPicture: (.*)";
                            Pattern pattern = Pattern.compile(patternUrl);
                            Matcher matcher = pattern.matcher(cm.message());
                            if (matcher.find()) {
                                // The target is stored before the picker starts because the result
                                // arrives later, in onActivityResult with code 2001.
                                pictureTarget = matcher.group(1);
                                Intent intent = new Intent();
                                intent.setType("image/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                startActivityForResult(Intent.createChooser(intent, "Seleccionar imagen"), 2001);
                            }
                        }

                        // Capture photo image
                        if (consoleMessage.matches("capturePicture: (.*)")) {
                            // Without storage permission it asks for it with request code 1 and
                            // stashes the whole message. onRequestPermissionsResult replays the
                            // message through console.log, so it comes back here and, once
                            // granted, takes the capture path.
                            if (ContextCompat.checkSelfPermission(WebActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE")
                                    != PackageManager.PERMISSION_GRANTED) {

                                // Permission is not granted
                                ActivityCompat.requestPermissions(WebActivity.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);

                                // Set pendingPermissionScript
                                pendingPermissionScript = consoleMessage;
                            } else {
                                String patternUrl = "^capturePicture: (.*)";
                                Pattern pattern = Pattern.compile(patternUrl);
                                Matcher matcher = pattern.matcher(cm.message());
                                if (matcher.find()) {
                                    pictureTarget = matcher.group(1);

                                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                        photoFile = null;
                                        try {
                                            // A file is created first and passed as EXTRA_OUTPUT,
                                            // so the camera writes there and code 2002 reads it
                                            // back; if the file cannot be created the camera does
                                            // not start.
                                            photoFile = FileHelper.createImageFile(appContext);
                                        } catch (IOException ex) {
                                            Toast.makeText(getApplicationContext(), "No se puede acceder a las carpetas temporales", Toast.LENGTH_LONG).show();
                                        }
                                        if (photoFile != null) {
                                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                                            startActivityForResult(takePictureIntent, 2002);
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), "No se puede acceder a la cámara", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }

                        if (consoleMessage.matches("language: (.*)")) {
                            String patternUrl = "^language: (.*)";
                            Pattern pattern = Pattern.compile(patternUrl);
                            Matcher matcher = pattern.matcher(cm.message());
                            if (matcher.find()) {
                                String userLocale = matcher.group(1);
                                // Everything after "language: " goes to ServerHelper.saveLanguage;
                                // the UI locale for this run does not change.
                                ServerHelper.saveLanguage(appContext, userLocale);
                            }
                        }
                }
                return true;
            }
        });

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollContainer(false);
        // JavaScript must stay on for the console command channel and the javascript: callbacks.
        // Pages are never served from cache, and file access is off, while android_asset URLs such
        // as the error pages still load.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        // The first finished page moves the WebView into the container, detaching it first from
        // any parent, and an error there finishes the activity. Later finishes only hide the
        // progress dialog.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!pageLoaded) {
                    ViewGroup webParent = (ViewGroup) webView.getParent();

                    if (webParent != null) {
                        webParent.removeView(webView);
                    }
                    try {
                        container.addView(webView);
                        webView.bringToFront();
                    } catch (Exception e) {
                        finish();
                    }

                    pageLoaded = true;
                } else {
                    progressDialog.hide();
                }
            }

            // The dialog appears only for loads after the first, so the first page loads with no
            // spinner.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (pageLoaded) {
                    progressDialog.show();
                }
            }

            // Older error callback: it shows error-<language>.html if that asset exists, else
            // error.html. For example, language "pt" with no error-pt.html falls back to
            // error.html, and an asset listing error also gives error.html.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                try {
                    String[] files = getResources().getAssets().list("");

                    List<String> fileList = Arrays.asList(files);
                    String errorPage = "error-" + language + ".html";

                    if (fileList.contains(errorPage)) {
                        webView.loadUrl("file:///android_asset/" + errorPage);
                    } else {
                        webView.loadUrl("file:///android_asset/error.html");
                    }
                } catch (Exception e) {
                    webView.loadUrl("file:///android_asset/error.html");
                }

                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            @TargetApi(23)
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // On API 23 and later only main-frame failures replace the page with the error
                // asset; failed images or scripts are ignored.
                if (!req.isForMainFrame()) return;
                try {
                    String[] files = getResources().getAssets().list("");

                    List<String> fileList = Arrays.asList(files);
                    String errorPage = "error-" + language + ".html";

                    if (fileList.contains(errorPage)) {
                        webView.loadUrl("file:///android_asset/" + errorPage);
                    } else {
                        webView.loadUrl("file:///android_asset/error.html");
                    }
                } catch (Exception e) {
                    webView.loadUrl("file:///android_asset/error.html");
                }
                super.onReceivedError(view, req, rerr);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // whatsapp: links go to an external app and the WebView skips them, even when no
                // app handles them; every other URL loads in the WebView.
                if (url != null && url.startsWith("whatsapp://")) {
                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (android.content.ActivityNotFoundException anfe) {
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            // Every download opens a viewer intent typed as PDF, whatever the server's mimetype;
            // if no viewer exists, nothing happens.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), "application/pdf");
                try {
                    startActivity(i);
                } catch (android.content.ActivityNotFoundException anfe) {
                }
            }
        });

        // A recreated activity restores the saved WebView history; a fresh start loads currentUrl
        // with the device parameters.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            loadPage(currentUrl);
        }

        AppHelper.onAppOpened(appContext);

        // Set shared preferences
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDateTimeString = df.format(new Date());

        int countOpen = pref.getInt("count_open", 0);

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("last_open", currentDateTimeString);
        editor.putInt("count_open", countOpen + 1);
        editor.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The web view is not created when the activity finishes early in onCreate
        if (webView != null) {
            webView.clearCache(true);
        }
        // Trims the app cache through CacheHelper after the WebView cache is cleared.
        CacheHelper.trim(getApplicationContext());

        // Unbinds only while billingService is set, that is, between connect and disconnect.
        if (billingService != null) {
            unbindService(billingConnection);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // After the first page, Back is handed to the page's androidBack(); before it, Back
        // finishes the activity. Other keys go to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (pageLoaded) {
                        webView.loadUrl("javascript:androidBack()");
                    } else {
                        finish();
                    }
                    return true;
            }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with activateApp in onResume so the Facebook event logger tracks foreground time.
        AppEventsLogger.deactivateApp(this);
    }

    /**
     * Request code 1 comes only from capturePicture. On grant, the stashed message is written back
     * through console.log in single quotes, so it re-enters onConsoleMessage; on denial or cancel
     * the page gets noPermission(). Other codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission granted: replay the pending console message
                    webView.loadUrl("javascript:console.log('" + pendingPermissionScript + "')");
                } else {
                    webView.loadUrl("javascript:noPermission()");
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history that onCreate restores with restoreState.
        webView.saveState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Inflates R.layout.activity_web into the given container without attaching it; the fragment
     * manager attaches it.
     */
    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.activity_web, container, false);
        }
    }

    /**
     * Added by onCreate into R.id.adFragment; it builds both banners hidden and stores them in the
     * activity's static fields.
     */
    public static class AdFragment extends Fragment {

        public AdFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_ad, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // The AdMob view is looked up in the activity layout; without it, the method returns
            // before creating the Facebook banner.
            adView = getActivity().findViewById(R.id.adView);
            if (adView == null) return;

            // The request is stored for toggleAds. Both banners start GONE and load while hidden,
            // so showBanner or toggleAds can reveal an already-loaded ad.
            adRequest = new AdRequest.Builder().build();
            adView.setVisibility(View.GONE);
            adView.loadAd(adRequest);

            RelativeLayout adViewContainer = getActivity().findViewById(R.id.adViewContainer);
            facebookBanner = new com.facebook.ads.AdView(getContext(), getString(R.string.facebook_banner), AdSize.BANNER_HEIGHT_50);
            adViewContainer.addView(facebookBanner);
            facebookBanner.setHorizontalGravity(14);
            facebookBanner.setVisibility(View.GONE);
            facebookBanner.loadAd();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Forwards resume, pause and destroy to the AdMob banner, which pauses before the
            // fragment pauses and is destroyed before the fragment.
            if (adView != null) adView.resume();
        }

        @Override
        public void onPause() {
            if (adView != null) adView.pause();
            super.onPause();
        }

        @Override
        public void onDestroy() {
            if (adView != null) adView.destroy();
            super.onDestroy();
        }
    }

    /**
     * Request code for Google sign-in; it must differ from 1001, 2001, 2002 and 3001, because
     * onActivityResult sends any code it does not match to Facebook.
     */
    final static int RC_SIGN_IN = 9001; //request code
}
