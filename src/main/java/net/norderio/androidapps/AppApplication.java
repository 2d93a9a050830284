/*
 * Holds process-wide static state and the shared analytics, crash-reporting and job services. The
 * constructor records the instance, and onCreate sets up Firebase, Twitter, Google Analytics,
 * Facebook, Crashlytics through Fabric, the job manager and notification channels. setInitData
 * copies startup data into static fields. getPendingPoints and getPendingChanges hand their values
 * out once, and resetLaunchState clears part of the data. The tracking helpers dereference tracker
 * and eventsLogger, which are only set in onCreate, so they cannot be called before it runs.
 */
package net.norderio.androidapps;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.collection.ArrayMap;
import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobManagerCreateException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.firebase.FirebaseApp;
import com.melvero.recetasdecocina.R;
import com.twitter.sdk.android.core.Twitter;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

import net.norderio.androidapps.data.database.AppDatabase;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.definition.ProfileRequirements;
import net.norderio.androidapps.definition.User;
import net.norderio.androidapps.presenter.LoginPresenter;
import net.norderio.androidapps.services.ChatService;
import net.norderio.androidapps.services.MyFirebaseMessagingService;
import net.norderio.androidapps.ui.activities.SplashActivity;
import net.norderio.androidapps.util.CrashLogger;

/**
 * Provides global access to objects shared across the app.
 */
public class AppApplication extends MultiDexApplication {
    private static GoogleSignInClient googleSignInClient;
    /**
     * Set only by setInitData and handed out once through getPendingPoints.
     */
    private static Points pendingPoints;
    private static Points currentPoints;
    /**
     * Like pendingPoints, set by setInitData and returned once by getPendingChanges, which then
     * nulls it.
     */
    private static ArrayList<Badge> pendingItems;
    /**
     * Replaced by setInitData only when a non-null list is passed, and nulled by resetLaunchState.
     */
    private static ArrayList<Post2> featuredItems;
    /**
     * Returned by getRankings and, unlike featuredItems, left in place by resetLaunchState.
     */
    private static ArrayList<User> menuItems;
    private static Post2 currentItem;
    /**
     * Null until setInitData runs and again after resetLaunchState; isFeaturesLoaded reports
     * exactly this.
     */
    private static ArrayMap<String, Boolean> features;
    /**
     * Assigned in the constructor, so getInstance and getContext work as soon as the framework has
     * created the application and attached its base context.
     */
    private static AppApplication instance;
    /**
     * Null until onCreate; setCustomDimensionValue, trackScreen and both trackEvent overloads use
     * it without a check.
     */
    private static Tracker tracker;
    private static int followingCount;
    /**
     * Zero until onCreate caches the display density.
     */
    private static float density;
    private static AppEventsLogger eventsLogger;
    /**
     * Default requirements used until setProfileRequirements replaces them.
     */
    private static ProfileRequirements settings = new ProfileRequirements(true, true);

    public AppApplication() {
        instance = this;
    }

    public static void setGoogleClient(GoogleSignInClient googleSignInClient) {
        AppApplication.googleSignInClient = googleSignInClient;
    }

    public static GoogleSignInClient getGoogleSignInClient() {
        return googleSignInClient;
    }

    /**
     * Returns the value at most once: later calls return null until setInitData sets it again.
     */
    public static Points getPendingPoints() {
        Points temp = pendingPoints;
        pendingPoints = null;
        return temp;
    }

    /**
     * Same once-only hand-out as getPendingPoints, but for the badge list.
     */
    public static ArrayList<Badge> getPendingChanges() {
        ArrayList<Badge> temp = pendingItems;
        pendingItems = null;
        return temp;
    }

    public static ArrayList<Post2> getFeaturedItems() {
        return featuredItems;
    }

    public static ArrayList<User> getRankings() {
        return menuItems;
    }

    public static AppApplication getInstance() {
        return instance;
    }

    public static int getFollowingCount() {
        return followingCount;
    }

    public static void setFollowingCount(int followingCount) {
        AppApplication.followingCount = followingCount;
    }

    public static float getDensity() {
        return density;
    }

    public static Post2 getPublishedPost() {
        return currentItem;
    }

    public static Points getPublishedPoints() {
        return currentPoints;
    }

    public static boolean isFeaturesLoaded() {
        return features != null;
    }

    public static boolean isFeatureEnabled(String feature) {
        if (features == null) {
            CrashLogger.logMessage(Log.ERROR, "features == null. Requested feature: " + feature);
            return false;
        }
        // The containsKey check makes an unknown key return false instead of unboxing the null
        // that get returns for it.
        return features.containsKey(feature) && features.get(feature);
    }

    public static Context getContext() {
        // Goes through the stored instance, so any static caller can reach resources and
        // preferences without holding a Context.
        return getInstance().getApplicationContext();
    }

    public static void setProfileRequirements(ProfileRequirements settings) {
        AppApplication.settings = settings;
    }

    public static ProfileRequirements getConfig() {
        return settings;
    }

    public static void setCustomDimensionValue(int index, String value) {
        // Builds the Analytics custom-dimension parameter from the index; AppInitializer passes
        // index 2, which gives "&cd2" for the install source.
        tracker.set("&cd" + index, value);
    }

    public static void setPublishedPost(Post2 item, Points points) {
        currentItem = item;
        currentPoints = points;
    }

    /**
     * Autoplay is off while the device reports low memory. A missing ActivityManager is treated
     * as low memory, so callers take the cautious path.
     */
    public static boolean isAutoPlayDisabled() {
        ActivityManager activityManager = (ActivityManager) getContext().getSystemService(ACTIVITY_SERVICE);
        if (activityManager == null) {
            return true;
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.lowMemory;
    }

    /**
     * Drops the data set by setInitData except menuItems and followingCount; currentItem and
     * currentPoints are also kept. Afterwards isFeatureEnabled returns false until setInitData runs
     * again.
     */
    public static void resetLaunchState() {
        CrashLogger.logMessage(Log.INFO, "uninitialize App");

        AppDatabase.clearCaches();

        featuredItems = null;
        pendingItems = null;
        pendingPoints = null;
        features = null;

        System.gc();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context in the saved locale before it is attached, so every resource
        // lookup from the application uses that language.
        super.attachBaseContext(LocaleHelper.applySavedLocale(base));
    }

    /**
     * Returns 0 when the package lookup fails. AppInitializer compares this value with the stored
     * "app_version" to decide whether the device must register again after an update.
     */
    public static int getVersionCode() {
        int versionCode = 0;
        try {
            versionCode = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return versionCode;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize Firebase
        FirebaseApp.initializeApp(this);
        // Initialize Twitter
        Twitter.initialize(this);

        // Obtain the shared Tracker instance.
        tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.analytics_tracking_id));
        // Uncaught exceptions are also reported to Analytics, separately from Crashlytics.
        tracker.enableExceptionReporting(true);

        // add language to analytics
        if (getContext().getPackageName().equals("net.norderio.trucosdebelleza")) {
            // Only this package appends the current locale to the reported app name, for example
            // "BeautyTips es", so hits can be split by language.
            tracker.setAppName("BeautyTips " + LocaleHelper.getLocale(getContext()).toString());
        }

        //Initialize Facebook SDK
        if (!FacebookSdk.isInitialized()) {
            // The guard avoids initialising the Facebook SDK a second time if it is already set
            // up.
            FacebookSdk.sdkInitialize(getApplicationContext());
        }
        eventsLogger = AppEventsLogger.newLogger(getContext());

        // Cached once here; getDensity returns 0 if it is read before onCreate.
        density = getResources().getDisplayMetrics().density;

        // Set up Crashlytics with its core enabled
        Crashlytics.Builder crashlyticsBuilder = new Crashlytics.Builder();
        CrashlyticsCore.Builder coreBuilder = new CrashlyticsCore.Builder();
        // Enables the Crashlytics core explicitly, so crash collection is on when Fabric starts.
        coreBuilder.disabled(false);
        crashlyticsBuilder.core(coreBuilder.build());

        // Initialize Fabric with Crashlytics
        Fabric.with(this, crashlyticsBuilder.build());

        getContext().setTheme(R.style.AppTheme_NoActionBar);

        try {
            // The creator maps only the tag "chat_service_tag" to a ChatService job. Any other tag
            // gets null, meaning this creator supplies no job for it.
            JobManager.create(this).addJobCreator(new JobCreator() {
                @Override
                public Job create(String tag) {
                    switch (tag) {
                        case "chat_service_tag":
                            return new ChatService();
                        default:
                            return null;
                    }
                }
            });
        } catch (JobManagerCreateException e) {
            // If the job manager cannot be created, the failure is logged and startup continues
            // without scheduled jobs.
            CrashLogger.logException(e);
        }

        // Create basic notification channels
        MyFirebaseMessagingService.createNotificationChannels(getContext());
    }

    public static void setInitData(ArrayMap<String, Boolean> features, ArrayList<Post2> featuredItems, ArrayList<User> menuItems, int followingCount, Points pendingPoints, ArrayList<Badge> pendingItems) {
        // Copies the map, so later changes to the caller's map do not change feature checks.
        AppApplication.features = new ArrayMap<>(features);
        // A null list keeps the previous featured items instead of clearing them.
        if (featuredItems != null)
            AppApplication.featuredItems = new ArrayList<>(featuredItems);
        AppApplication.followingCount = followingCount;
        if (menuItems != null)
            AppApplication.menuItems = new ArrayList<>(menuItems);
        // Copies daily, description and points into a new Points object, so the stored value is
        // separate from the caller's object.
        if (pendingPoints != null) {
            AppApplication.pendingPoints = new Points();
            AppApplication.pendingPoints.setDaily(pendingPoints.getDaily());
            AppApplication.pendingPoints.setDescription(pendingPoints.getDescription());
            AppApplication.pendingPoints.setPoints(pendingPoints.getPoints());
        }
        // Copied without a null check, so a null argument throws NullPointerException from the
        // ArrayList constructor.
        AppApplication.pendingItems = new ArrayList<>(pendingItems);
    }

    public static void trackScreen(String screenName) {
        tracker.setScreenName(screenName);
        // The screen name set on the tracker just before this call is attached to the screen-view
        // hit.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        CrashLogger.logMessage(Log.DEBUG, "GA Screen: " + screenName);
    }

    public static void trackEvent(String category, String action) {
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setCategory(category);
        eventBuilder.setAction(action);
        tracker.send(eventBuilder.build());
        CrashLogger.logMessage(Log.DEBUG, "GA Event: " + category + " " + action);
        // The Facebook event name joins the parts with underscores; for example, category "share"
        // and action "click" give "share_click".
        eventsLogger.logEvent(category + "_" + action);
    }

    public static void trackEvent(String category, String action, String label) {
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setCategory(category);
        eventBuilder.setAction(action);
        eventBuilder.setLabel(label);
        tracker.send(eventBuilder.build());
        CrashLogger.logMessage(Log.DEBUG, "GA Event: " + category + " " + action + " " + label);
        // Same as the two-argument overload, with the label added to the Analytics hit and
        // appended to the Facebook event name, for example "share_click_menu".
        eventsLogger.logEvent(category + "_" + action + "_" + label);
    }

    public static void exitApp(Activity activity) {
        CrashLogger.logMessage(Log.INFO, "Closing App");
        activity.finishAffinity();
        // Ends the process after finishing the task's activities, so all static state here is
        // lost.
        System.exit(0);
    }

    /**
     * Clears the session as LoginPresenter.logout does, then restarts the app from SplashActivity.
     */
    public static void logout(Activity activity) {
        LoginPresenter.logout();
        restartApp(activity);
    }

    /**
     * The number of launches SplashPresenter.start has counted in the "install" preferences.
     */
    public static int getSessionCount() {
        return getContext().getSharedPreferences("install", MODE_PRIVATE).getInt("launchesCount", 0);
    }

    public static void restartApp(Activity activity) {
        CrashLogger.logMessage(Log.INFO, "Restarting App");
        activity.finishAffinity();
        Intent intent = new Intent(getContext(), SplashActivity.class);
        int mPendingIntentId = 0;
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier restart intent, so only one
        // pending launch of SplashActivity exists.
        PendingIntent mPendingIntent = PendingIntent.getActivity(getContext(), mPendingIntentId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // The alarm fires 100 ms after the current time. The System.exit call that follows kills
        // the process, so SplashActivity starts in a fresh process with all static fields reset.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }
}
