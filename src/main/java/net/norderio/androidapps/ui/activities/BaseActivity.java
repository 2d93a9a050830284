/*
 * Common base for the app's screens. It applies the saved locale to the base context, shows error
 * dialogs and adds slide animations to starting and finishing. It also sends the user away when
 * the screen should not stay open. onCreate and onResume finish the screen, setting exitRequested,
 * when features are not loaded, when the "mustReload" preference is set (restarting at
 * SplashActivity) or when a login-required screen has no session. onStart restarts at
 * SplashActivity when the stored last launch is at least a day old. medalDialogController is
 * created in onCreate and driven from onResume and onSaveInstanceState.
 */
package net.norderio.androidapps.ui.activities;

import android.util.Log;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.LocaleHelper;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.presenter2.MedalDialogController;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.ProgressHelper;

import org.joda.time.DateTime;
import org.joda.time.Days;

public abstract class BaseActivity extends AppCompatActivity {

    protected MedalDialogController medalDialogController;
    protected View rootView;
    /**
     * When false, the hardware back key and the toolbar home button both do nothing.
     */
    protected boolean backEnabled = true;
    /**
     * Subclasses set this to true so that finishIfSessionInvalid closes the screen when no user is
     * logged in.
     */
    protected boolean requiresLogin = false;
    /**
     * Set on every early-exit path except the day-old restart in onStart. Subclasses read it to
     * skip work on a screen that is already closing.
     */
    protected boolean exitRequested = false;

    public View getRootView() {
        return rootView;
    }

    /**
     * A null or empty message falls back to the generic error string, since TextUtils.isEmpty
     * covers both. The dialog cannot be cancelled, so it only closes through OK, which also
     * finishes the screen when finishOnOk is true.
     */
    public void showDialog(final String message, final boolean finishOnOk) {

        if(!isFinishing()) {

            // Any progress dialog is dismissed first, so it does not stay on screen over the
            // alert.
            ProgressHelper.dismissProgressDialog();

            new AlertDialog.Builder(this)
                    .setMessage(TextUtils.isEmpty(message) ? getString(R.string.error_generic) : message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if(finishOnOk)
                                BaseActivity.this.finish();
                        }
                    }).show();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context returned by LocaleHelper becomes this screen's base, so every later resource
        // lookup goes through it.
        Context localizedContext = LocaleHelper.applySavedLocale(newBase);

        super.attachBaseContext(localizedContext);
    }

    @Override
    public void finish() {
        super.finish();

        // Called after super.finish, so this exit transition replaces the default one.
        overridePendingTransition(R.anim.nothing, R.anim.slide_right);
    }

    public void setToolbarTitle(String title) {
        ((TextView) rootView.findViewById(R.id.toolbar_text)).setText(title);
    }

    public void showError(int message) {
        showDialog(getString(message), false);
    }

    public void showErrorText(String message) {
        showDialog(message, false);
    }

    @Override
    public void onBackPressed() {

        if(backEnabled)
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // medalDialogController stays null on this path. Subclasses must check exitRequested before using
        // it.
        if(!AppApplication.isFeaturesLoaded()) {
            exitRequested = true;
            finish();
            return;
        }

        medalDialogController = new MedalDialogController(this);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toolbar up arrow is routed through onBackPressed, so backEnabled gates it too.
        if(id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked again on every resume, not just in onCreate, because a screen can be brought
        // back after its create step has passed.
        if(!AppApplication.isFeaturesLoaded()) {
            exitRequested = true;
            finish();
            return;
        }

        // The flag is only read here, never cleared, so a restart through SplashActivity happens
        // on every resume until other code resets it.
        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("mustReload", false)) {

            exitRequested = true;

            Intent intent = new Intent(this, SplashActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            startActivity(intent);
            finish();
            return;
        }

        // Checked only after the reload checks, so medalDialogController.onResume runs only for a valid
        // session.
        if(finishIfSessionInvalid())
            return;

        medalDialogController.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // This is null when onCreate took the early-exit path.
        if(medalDialogController != null)
            medalDialogController.onSaveInstanceState();

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing or empty value skips the check entirely. Any stored value must match the
        // "yyyy-MM-dd HH:mm:ss" pattern, or parseDateTime throws.
        String lastStartStr = prefs.getString("lastAppLaunch", "");

        if(!lastStartStr.isEmpty()) {
            org.joda.time.format.DateTimeFormatter formatter = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
            DateTime last = formatter.parseDateTime(lastStartStr);
            DateTime now = DateTime.now();

            // daysBetween counts only whole days. A gap of 30 hours gives 1 and restarts the app,
            // while 23 hours gives 0.
            int daysSinceAppLastLaunched = Days.daysBetween(last, now).getDays();
            CrashLogger.logMessage(Log.INFO, daysSinceAppLastLaunched + " days since last app launch");

            if(daysSinceAppLastLaunched >= 1) {
                Intent intent = new Intent(this, SplashActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Returns true after finishing, so callers can stop. Screens that do not set requiresLogin
     * always get false.
     */
    protected boolean finishIfSessionInvalid() {
        if(requiresLogin && !UserSession.isLoggedIn()) {
            exitRequested = true;
            finish();
            return true;
        }

        return false;
    }

    public MedalDialogController getMedalDialogController() {
        return medalDialogController;
    }

    public abstract void onPointsUpdated(Points newlyEarnedPoints, int streakRenewedScore);

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);

        // Both start methods set the slide-in animation after the super call; finish uses a
        // matching slide-out.
        overridePendingTransition(R.anim.slide_left, R.anim.nothing);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);

        overridePendingTransition(R.anim.slide_left, R.anim.nothing);
    }
}
