/*
 * Runs the launch sequence behind the splash screen. start counts launches, builds the Google
 * sign-in client if needed, retries a failed install-referrer report, reads stored catalogue
 * versions and the last notification, then sends them to the server through InitParser. onInit
 * either shows a server splash dialog, or saves or clears the user session and moves to the
 * profile-creation or main screen. On that path it carries over deep link data and listens for
 * Firebase dynamic links and Facebook deferred app links. The referrer callbacks keep the
 * referrerRegisterError flag in step, so a failed report is retried on the next launch.
 */
package net.norderio.androidapps.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.applinks.AppLinkData;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.AppInitializer;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.data.database.AppDatabaseHelper;
import net.norderio.androidapps.data.net.InitParser;
import net.norderio.androidapps.data.net.register.ReferrerParser;
import net.norderio.androidapps.definition.ProfileRequirements;
import net.norderio.androidapps.definition.Splash;
import net.norderio.androidapps.definition.UserProfile;
import net.norderio.androidapps.services.ChatService;
import net.norderio.androidapps.ui.activities.CreateProfileActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.SplashActivity;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.DeepLinkUtils;

public class SplashPresenter implements InitParser.InitListener, ReferrerParser.ReferrerListener {
    private final SplashActivity activity;
    /**
     * Launch intent saved by start. onInit copies its deep link data and passes it to the
     * dynamic-link lookup, so start must run first.
     */
    private Intent intent;
    /**
     * Sent with the init request, so setLocation must be called before start for it to take
     * effect.
     */
    private Location location;

    public SplashPresenter(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInstallSourceReceived(String referrer) {
        CrashLogger.logMessage(Log.INFO, "Splash: Installation referrer sent successfully");
        SharedPreferences install = AppApplication.getContext().getSharedPreferences("install", Context.MODE_PRIVATE);
        install.edit().putBoolean("referrerRegisterError", false).apply();

        if (referrer != null) {
            AppApplication.setCustomDimensionValue(2, referrer);
        }
    }

    @Override
    public void onError(String message) {
        activity.showErrorDialog(message);
    }

    public void start(Intent launchIntent) {
        this.intent = launchIntent;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences install = activity.getSharedPreferences("install", Context.MODE_PRIVATE);
        SharedPreferences versions = activity.getSharedPreferences("versions", Context.MODE_PRIVATE);
        SharedPreferences notifications = activity.getSharedPreferences("notifications", Context.MODE_PRIVATE);

        preferences.edit()
                .putBoolean("mustReload", false)
                .apply();

        // Increments the stored launch count, for example from 4 to 5, where a missing value
        // counts as 0.
        install.edit()
                .putInt("launchesCount", install.getInt("launchesCount", 0) + 1)
                .apply();

        // The sign-in client is built only when the application object does not already hold one.
        if (AppApplication.getGoogleSignInClient() == null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail().build();

            AppApplication.setGoogleClient(GoogleSignIn.getClient(activity, gso));
        }

        new AppInitializer(activity);

        // Retries the referrer report only when an earlier attempt failed and a non-empty referrer
        // was saved.
        if (install.getBoolean("referrerRegisterError", false)) {
            String referrer = install.getString("referrer", "");

            if (!TextUtils.isEmpty(referrer)) {
                new ReferrerParser(this, referrer).execute();
            }
        }

        AppDatabaseHelper dbhelper = new AppDatabaseHelper(activity);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        // Each version defaults to 0 when it was never stored.
        int catVersion = versions.getInt("cat_version", 0);
        int typesVersion = versions.getInt("types_version", 0);
        int medalsVersion = versions.getInt("medals_version", 0);
        int filtersVersion = versions.getInt("filters_version", 0);

        db.close();

        String lastNotification = notifications.getString("lastNotification", "");
        int lastSplashId = install.getInt("lastSplashId", 0);

        // Resets the push notification counter and the multi-notification title on every launch.
        notifications.edit()
                .putInt("numberPushNotifications", 0)
                .putString("multiTitle", "")
                .apply();

        SharedPreferences timelineTypePrefs = activity.getSharedPreferences("user", Context.MODE_PRIVATE);
        boolean timelineOnlyFriends = timelineTypePrefs.getBoolean("timeline_only_friends", false);

        InitParser parser = new InitParser(this, catVersion, typesVersion, medalsVersion, filtersVersion, lastNotification, lastSplashId, timelineOnlyFriends, location);
        parser.execute();
    }

    @Override
    public void onInit(UserProfile user, Splash splash, boolean hasNotifications, ProfileRequirements requirements) {
        // A splash marked to be shown takes priority: only the dialog is shown and no screen is
        // started here.
        if (splash == null || !splash.isShown()) {
            if (user != null) {
                // An incomplete profile is saved as it is. A complete one is saved only when it
                // has both a nick and a token, otherwise the session is logged out. Custom
                // dimension 1 records whether the server returned a user at all.
                if (requirements.isIncomplete()) {
                    UserSession.saveUser(user);
                    CrashLogger.logMessage(Log.DEBUG, "Splash: User logged with incomplete profile");
                } else if (!TextUtils.isEmpty(user.getNick()) && !TextUtils.isEmpty(user.getToken())) {
                    UserSession.saveUser(user);
                    CrashLogger.logMessage(Log.DEBUG, "Splash: User logged: " + user.getNick());
                } else {
                    CrashLogger.logMessage(Log.DEBUG, "Splash: Attempt to login invalid user, logging out");
                    LoginPresenter.logout();
                }

                AppApplication.setCustomDimensionValue(1, "Yes");
            } else {
                LoginPresenter.logout();
                AppApplication.setCustomDimensionValue(1, "No");
            }

            // A logged-out session gets a fixed ProfileRequirements(true, true) instead of the
            // server's value.
            if (UserSession.isLoggedIn()) {
                AppApplication.setProfileRequirements(requirements);
            } else {
                AppApplication.setProfileRequirements(new ProfileRequirements(true, true));
            }

            Intent intent;

            if (requirements.isIncomplete()) {
                intent = new Intent(activity, CreateProfileActivity.class);
            } else {
                intent = new Intent(activity, MainActivity.class);
                // With CLEAR_TOP and NEW_TASK, an existing MainActivity in the task is reused and
                // the activities above it are finished.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            if (splash != null) {
                intent.putExtra("splash", splash);
            }

            intent.putExtra("hasNotifications", hasNotifications);

            // The return code tells which kind of launch data was copied: 1 is a deep link, 2 is
            // ACTION_VIEW and 3 is ACTION_SEND, as the log lines show. Any other value logs
            // nothing.
            int answer = DeepLinkUtils.copyDeepLinkData(this.intent, intent);

            if (answer == 1) {
                CrashLogger.logMessage(Log.INFO, "SplashActivity started with deeplink intent");
            } else if (answer == 2) {
                CrashLogger.logMessage(Log.INFO, "SplashActivity started with ACTION_VIEW intent");
            } else if (answer == 3) {
                CrashLogger.logMessage(Log.INFO, "SplashActivity started with ACTION_SEND intent");
            }

            // A shared item (code 3) is started through startWithStoragePermission. Every other
            // case starts directly.
            if (answer != 3) {
                activity.startActivity(intent);
            } else {
                activity.startWithStoragePermission(intent);
            }

            // Both link lookups complete asynchronously after the first screen has been started. A
            // resolved link starts one more activity, and a null result is ignored.
            FirebaseDynamicLinks.getInstance()
                .getDynamicLink(this.intent)
                .addOnSuccessListener(new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData data) {
                        if (data == null) {
                            return;
                        }

                        String deeplink = data.getLink().toString();
                        CrashLogger.logMessage(Log.DEBUG, "AppInviteReferral link: " + deeplink);

                        Intent intent = DeepLinkUtils.getIntent(activity, deeplink);

                        if (intent != null) {
                            activity.startActivity(intent);
                        }
                    }
                });

            AppLinkData.fetchDeferredAppLinkData(activity, new AppLinkData.CompletionHandler() {
                @Override
                public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                    if (appLinkData != null) {
                        CrashLogger.logMessage(Log.INFO, "onDeferredAppLinkDataFetched " + appLinkData.getTargetUri().toString());

                        Intent intent = DeepLinkUtils.getIntent(activity, appLinkData.getTargetUri().toString());

                        if (intent != null) {
                            activity.startActivity(intent);
                        }
                    }
                }
            });

            // Chat sync is scheduled only when the chat feature is enabled and a user is logged in
            // after the session handling above.
            if (AppApplication.isFeatureEnabled("chat") && UserSession.isLoggedIn()) {
                ChatService.scheduleChatSync();
            }
        } else {
            activity.showSplashDialog(splash);
        }
    }

    @Override
    public void onFailure(String error) {
        // Sets the retry flag so the next start sends the saved referrer again.
        CrashLogger.logMessage(Log.ERROR, "Splash: Error sending installation referrer: "+ error);

        SharedPreferences install = AppApplication.getContext().getSharedPreferences("install", Context.MODE_PRIVATE);
        install.edit().putBoolean("referrerRegisterError", true).apply();
    }

    public void setLocation(Location location) {
        this.location = location;
    }

}
