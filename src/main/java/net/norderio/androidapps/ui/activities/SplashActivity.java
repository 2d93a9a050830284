/*
 * Acts as the app's entry screen: records each launch and its source for analytics, then, after a
 * short delay, hands the launch intent to SplashPresenter for routing. The presenter calls back
 * into showErrorDialog, showSplashDialog and startWithStoragePermission. Later intents reaching
 * this same instance are routed in onNewIntent by action: main launches restart the presenter,
 * view intents go to MainActivity or CreateProfileActivity, and shared content waits for the
 * storage permission. The resumed flag, set in onStart and cleared in onStop, makes sure dialogs
 * are only built while the activity is visible.
 */
package net.norderio.androidapps.ui.activities;

import android.content.Context;
import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.data.net.Marker;
import net.norderio.androidapps.definition.Splash;
import net.norderio.androidapps.presenter.SplashPresenter;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.DeepLinkUtils;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SplashActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener, Marker {

    private final SplashPresenter splashPresenter = new SplashPresenter(this);
    /**
     * True between onStart and onStop. The dialog methods check it so that they never show a
     * dialog on a hidden activity.
     */
    private boolean resumed;
    // Pending intent to be served as soon as we are granted
    // the Storage permission or null if we already had it
    private Intent pendingIntent;

    private void trackLaunch(Intent intent) {
        // The launch source is chosen in this order: a "deeplink" extra, a launchesCount of 0 in
        // the "install" preferences, then the intent action. It is stored in custom dimension 3
        // and sent as a "Launch" event. Other actions record nothing.
        if (intent.hasExtra("deeplink")) {
            // Push launches case
            AppApplication.setCustomDimensionValue(3, "Push");
            AppApplication.trackEvent("Launch", "Push", DeepLinkUtils.getFirstPathSegment(intent.getStringExtra("deeplink")));
        } else {
            // No pushes launches cases
            SharedPreferences prefs = AppApplication.getInstance().getSharedPreferences("install", Context.MODE_PRIVATE);
            if (prefs.getInt("launchesCount", 0) == 0) {
                AppApplication.setCustomDimensionValue(3, "First launch");
                AppApplication.trackEvent("Launch", "First launch");
            } else if (Intent.ACTION_MAIN.equals(intent.getAction())) {
                AppApplication.setCustomDimensionValue(3, "Launcher");
                AppApplication.trackEvent("Launch", "Launcher");
            } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                AppApplication.setCustomDimensionValue(3, "Deeplink");
                AppApplication.trackEvent("Launch", "Deeplink");
            } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
                AppApplication.setCustomDimensionValue(3, "Share");
                AppApplication.trackEvent("Launch", "Share");
            }
        }
    }

    /**
     * Starts the intent at once if storage read access is granted. Otherwise it stores the intent
     * in pendingIntent and asks for the permission with request code 75. If the system says a
     * rationale should be shown, it first explains in a dialog.
     */
    public void startWithStoragePermission(final Intent intent) {
        // Check if Storage permission is granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            try {
                startActivity(intent);
            } catch (SecurityException e) {
                CrashLogger.logException(e);
            }
        else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // No explanation needed, we can request the permission.
            pendingIntent = intent;
            // Request code 75 must match the check in onRequestPermissionsResult, or the pending
            // intent would never be served.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 75);
        } else { // Show an explanation and ask again

            if (!isFinishing())
                new AlertDialog.Builder(this)
                        .setMessage(R.string.permissions_camera_text)
                        .setCancelable(false)
                        .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                pendingIntent = intent;
                                ActivityCompat.requestPermissions(SplashActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 75);
                            }
                        })
                        .setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // On cancel, the shared stream is dropped and the intent is
                                // started as a plain ACTION_VIEW, so the app carries on without
                                // the image.
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.removeExtra(Intent.EXTRA_STREAM);
                                startActivity(intent);
                            }
                        })
                        .show();
        }
    }

    public void showErrorDialog(String errorMessage) {
        // While the activity is not visible, the error is dropped. Otherwise the only way out of
        // the dialog restarts the app.
        if (resumed)
            new AlertDialog.Builder(this)
                    .setMessage(errorMessage)
                    .setCancelable(false)
                    .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Restart application
                            AppApplication.restartApp(SplashActivity.this);
                        }
                    })
                    .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        // Stores the launch time in the default preferences as "yyyy-MM-dd HH:mm:ss" text under
        // "lastAppLaunch".
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("lastAppLaunch", formatter.print(DateTime.now()))
                .apply();

        // Log app launch and track from which mean did it occur
        CrashLogger.logMessage(Log.INFO, "SplashActivity: onCreate");
        // requestWindowFeature must come before the content view is set, which is why the window
        // setup runs before super.onCreate and setContentView.
        trackLaunch(getIntent());

        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        // Set splash view
        setContentView(R.layout.activity_splash);

        // Get last known location
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            LocationServices.getFusedLocationProviderClient(SplashActivity.this).getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location result) {
                    splashPresenter.setLocation(result);
                }
            });

        // Route the launch intent
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Routing runs 200 ms later on the UI thread, after the splash layout has been
                // set.
                splashPresenter.start(getIntent());
            }
        }, 200);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Resets the app's launch state after the activity is destroyed, so a later launch starts
        // over.
        AppApplication.resetLaunchState();
    }

    @Override
    public void onNewIntent(Intent intent) {
        trackLaunch(intent);

        // Only main, view and send actions are handled; any other action is only tracked.
        if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            CrashLogger.logMessage(Log.INFO, "SplashActivity: new ACTION_MAIN intent");

            AppApplication.resetLaunchState();

            splashPresenter.start(intent);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            CrashLogger.logMessage(Log.INFO, "SplashActivity: new ACTION_VIEW intent");

            // Route to second activity
            Intent startIntent;
            // A logged-in user with an empty nickname is sent to create a profile first. Otherwise
            // MainActivity gets the deep link URI as a view intent.
            if (UserSession.isLoggedIn() && TextUtils.isEmpty(UserSession.getNickname()))
                startIntent = new Intent(this, CreateProfileActivity.class);
            else {
                startIntent = new Intent(this, MainActivity.class);

                // Keep track of the deep link
                startIntent.setAction(Intent.ACTION_VIEW);
                startIntent.setData(intent.getData());
            }

            startActivity(startIntent);
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            CrashLogger.logMessage(Log.INFO, "SplashActivity: new ACTION_SEND intent");

            if (UserSession.isLoggedIn() && TextUtils.isEmpty(UserSession.getNickname()))
                startActivity(new Intent(this, CreateProfileActivity.class));
            else {
                Intent imageIntent = new Intent(this, MainActivity.class);

                // Keep track of the image to be sent
                imageIntent.setAction(Intent.ACTION_SEND);
                // Only the EXTRA_STREAM item is copied into the MainActivity intent before it
                // waits for the storage permission.
                imageIntent.putExtra(Intent.EXTRA_STREAM, (Parcelable) intent.getParcelableExtra(Intent.EXTRA_STREAM));

                // Requires Storage permission or continue with no image
                startWithStoragePermission(imageIntent);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Ignores results for other request codes, and results that arrive when no intent is
        // waiting.
        if (requestCode != 75 || pendingIntent == null)
            return;

        // An empty result array, as when the request is interrupted, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            // Storage permission was granted, serve intent
            startActivity(pendingIntent);
        else {
            // Storage permission is not granted, create plain feed intent
            pendingIntent.setAction(Intent.ACTION_MAIN);
            pendingIntent.removeExtra(Intent.EXTRA_STREAM);

            startActivity(pendingIntent);
        }

        // Cleared so that a later result for code 75 does not start the same intent again.
        pendingIntent = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        resumed = true;
    }

    @Override
    protected void onStop() {
        resumed = false;
        super.onStop();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Shows the connection error message in the restart dialog, which appears only while the
        // activity is visible.
        showErrorDialog(connectionResult.getErrorMessage());
    }

    public void showSplashDialog(final Splash splash) {
        if (resumed) {
            WebView wv = new WebView(this);
            wv.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            // Renders the splash HTML in a WebView with a transparent background as the dialog
            // body.
            wv.loadData(splash.getContent(), "text/html; charset=utf-8", "UTF-8");
            wv.setBackgroundColor(0x00000000);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(wv);
            builder.setCancelable(false);
            // The call-to-action button appears only when the splash has an app URL. Both buttons
            // end by restarting the app, and the action button first opens its deep link if it
            // resolves to an intent.
            if (splash.getAppUrl() != null)
                builder.setPositiveButton(splash.getCallToAction(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = DeepLinkUtils.getIntent(SplashActivity.this, splash.getAppUrl());
                        if (intent != null)
                            startActivity(intent);

                        AppApplication.restartApp(SplashActivity.this);
                    }
                });
            builder.setNegativeButton(R.string.generic_close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AppApplication.restartApp(SplashActivity.this);
                }
            });
            builder.show();

            // Records one screen view per splash id, and only when the dialog was shown.
            AppApplication.trackScreen("Splash/" + splash.getId());
        }
    }
}
