package net.norderio.androidapps;

import a.e.g;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.core.j;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManagerCreateException;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.b_2;
import com.google.android.gms.analytics.d_2;
import com.google.android.gms.analytics.f;
import com.melvero.recetasdecocina.R;
import com.twitter.sdk.android.core.n;

import java.util.ArrayList;

import net.norderio.androidapps.data.database.AppDatabase;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.definition.ProfileRequirements;
import net.norderio.androidapps.definition.User;
import net.norderio.androidapps.services.ChatService;
import net.norderio.androidapps.services.MyFirebaseMessagingService;
import net.norderio.androidapps.ui.activities.SplashActivity;
import net.norderio.androidapps.util.CrashLogger;

/**
 * Provides global access to objects shared across the app.
 */
public class AppApplication extends MultiDexApplication {
    private static com.google.android.gms.auth.api.signin.c_2 googleSignInClient;
    /**
     * Set only by initialize and handed out once through consumePendingPoints.
     */
    private static Points pendingPoints;
    private static Points currentPoints;
    private static ArrayList<Badge> pendingItems;
    private static ArrayList<Post2> featuredItems;
    private static ArrayList<User> menuItems;
    private static Post2 currentItem;
    /**
     * Null until initialize runs and again after uninitialize; isFeaturesLoaded reports exactly
     * this.
     */
    private static g<String, Boolean> features;
    private static AppApplication instance;
    private static f tracker;
    private static int customDimension;
    private static float density;
    private static AppEventsLogger eventsLogger;
    private static ProfileRequirements settings = new ProfileRequirements(true, true);

    /**
     * The instance is set in the constructor, so getInstance and getContext work from
     * attachBaseContext and onCreate onward; before that getContext throws a NullPointerException.
     */
    public AppApplication() {
        instance = this;
    }

    public static void setSignInClient(com.google.android.gms.auth.api.signin.c_2 googleSignInClient) {
        AppApplication.googleSignInClient = googleSignInClient;
    }

    public static com.google.android.gms.auth.api.signin.c_2 getSignInClient() {
        return googleSignInClient;
    }

    /**
     * Returns the value at most once: later calls return null until initialize sets it again.
     */
    public static Points consumePendingPoints() {
        Points temp = pendingPoints;
        pendingPoints = null;
        return temp;
    }

    public static ArrayList<Badge> consumePendingItems() {
        ArrayList<Badge> temp = pendingItems;
        pendingItems = null;
        return temp;
    }

    public static ArrayList<Post2> getFeaturedItems() {
        return featuredItems;
    }

    public static ArrayList<User> getMenuItems() {
        return menuItems;
    }

    public static AppApplication getInstance() {
        return instance;
    }

    public static int getCustomDimension() {
        return customDimension;
    }

    public static void setCustomDimension(int customDimension) {
        AppApplication.customDimension = customDimension;
    }

    public static float getDensity() {
        return density;
    }

    public static Post2 getCurrentItem() {
        return currentItem;
    }

    public static Points getCurrentPoints() {
        return currentPoints;
    }

    public static boolean isFeaturesLoaded() {
        return features != null;
    }

    /**
     * Returns false and logs an error when features are not loaded yet. A feature counts as
     * enabled only when its key is present and mapped to true.
     */
    public static boolean isFeatureEnabled(String feature) {
        if (features == null) {
            CrashLogger.logMessage(Log.ERROR, "features == null. Requested feature: " + feature);
            return false;
        }
        return features.containsKey(feature) && features.get(feature);
    }

    public static Context getContext() {
        return getInstance().getApplicationContext();
    }

    public static void setSettings(ProfileRequirements settings) {
        AppApplication.settings = settings;
    }

    public static ProfileRequirements getSettings() {
        return settings;
    }

    /**
     * The key is "&cd" plus the index, e.g. index 2 gives "&cd2". Needs onCreate to have run,
     * since tracker is null before that.
     */
    public static void setCustomDimensionValue(int index, String value) {
        tracker.a("&cd" + index, value);
    }

    public static void setCurrentData(Post2 item, Points points) {
        currentItem = item;
        currentPoints = points;
    }

    /**
     * A missing ActivityManager is treated as low memory, so callers take the cautious path.
     */
    public static boolean isLowMemory() {
        ActivityManager activityManager = (ActivityManager) getContext().getSystemService(ACTIVITY_SERVICE);
        if (activityManager == null) {
            return true;
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.lowMemory;
    }

    /**
     * Drops the data set by initialize except menuItems and customDimension; currentItem and
     * currentPoints are also kept. Afterwards isFeatureEnabled returns false until initialize runs
     * again.
     */
    public static void uninitialize() {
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
        // Runs before onCreate, so the saved locale is in place before any resource is read.
        super.attachBaseContext(LocaleHelper.applySavedLocale(base));
    }

    /**
     * Returns 0 when the package info cannot be found.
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
        com.google.firebase.c_2.a(this);
        // Initialize Twitter
        n.a(this);

        // Obtain the shared Tracker instance.
        tracker = com.google.android.gms.analytics.a_2.a(this).b(getString(R.string.analytics_tracking_id));
        tracker.a(true);

        // add language to analytics
        if (getContext().getPackageName().equals("net.norderio.trucosdebelleza")) {
            tracker.g("BeautyTips " + LocaleHelper.getLocale(getContext()).toString());
        }

        //Initialize Facebook SDK
        if (!com.facebook.f.o()) {
            com.facebook.f.c(getApplicationContext());
        }
        eventsLogger = AppEventsLogger.b(getContext());

        // Read once at startup; getDensity returns 0 before onCreate.
        density = getResources().getDisplayMetrics().density;

        // Set up Crashlytics with its core enabled
        com.crashlytics.android.a_2.a_3 crashlyticsBuilder = new com.crashlytics.android.a_2.a_3();
        j.d_2 coreBuilder = new j.d_2();
        coreBuilder.a(false);
        crashlyticsBuilder.a(coreBuilder.a());

        // Initialize Fabric with Crashlytics
        io.fabric.sdk.android.c_2.a(this, crashlyticsBuilder.a());

        getContext().setTheme(R.style.AppTheme_NoActionBar);

        try {
            com.evernote.android.job.f.a(this).a(new com.evernote.android.job.c_2() {
                @Override
                public Job a(String tag) {
                    // Only "chat_service_tag" maps to a job; any other tag gets null, so each new
                    // job tag needs its own case here.
                    switch (tag) {
                        case "chat_service_tag":
                            return new ChatService();
                        default:
                            return null;
                    }
                }
            });
        } catch (JobManagerCreateException e) {
            // Startup goes on without job scheduling if the manager cannot be created.
            CrashLogger.logException(e);
        }

        // Create basic notification channels
        MyFirebaseMessagingService.createNotificationChannels(getContext());
    }

    /**
     * Lists and the feature map are copied, so later changes to the caller's collections do not
     * show here. Null featuredItems or menuItems leave the earlier values in place. Only daily,
     * description and points are copied from pendingPoints.
     */
    public static void initialize(g<String, Boolean> features, ArrayList<Post2> featuredItems, ArrayList<User> menuItems, int customDimension, Points pendingPoints, ArrayList<Badge> pendingItems) {
        AppApplication.features = new g<>(features);
        if (featuredItems != null)
            AppApplication.featuredItems = new ArrayList<>(featuredItems);
        AppApplication.customDimension = customDimension;
        if (menuItems != null)
            AppApplication.menuItems = new ArrayList<>(menuItems);
        if (pendingPoints != null) {
            AppApplication.pendingPoints = new Points();
            AppApplication.pendingPoints.setDaily(pendingPoints.getDaily());
            AppApplication.pendingPoints.setDescription(pendingPoints.getDescription());
            AppApplication.pendingPoints.setPoints(pendingPoints.getPoints());
        }
        AppApplication.pendingItems = new ArrayList<>(pendingItems);
    }

    public static void trackScreen(String screenName) {
        tracker.h(screenName);
        tracker.a(new d_2().a());
        CrashLogger.logMessage(Log.DEBUG, "GA Screen: " + screenName);
    }

    /**
     * The events logger gets category and action joined by "_", e.g. "menu" and "open" give
     * "menu_open".
     */
    public static void trackEvent(String category, String action) {
        b_2 eventBuilder = new b_2();
        eventBuilder.b(category);
        eventBuilder.a(action);
        tracker.a(eventBuilder.a());
        CrashLogger.logMessage(Log.DEBUG, "GA Event: " + category + " " + action);
        eventsLogger.a(category + "_" + action);
    }

    /**
     * Same as above with the label added, e.g. "menu_open_top".
     */
    public static void trackEvent(String category, String action, String label) {
        b_2 eventBuilder = new b_2();
        eventBuilder.b(category);
        eventBuilder.a(action);
        eventBuilder.c(label);
        tracker.a(eventBuilder.a());
        CrashLogger.logMessage(Log.DEBUG, "GA Event: " + category + " " + action + " " + label);
        eventsLogger.a(category + "_" + action + "_" + label);
    }

    public static void closeApp(Activity activity) {
        CrashLogger.logMessage(Log.INFO, "Closing App");
        activity.finishAffinity();
        // Ending the process after finishing the task also resets all static state held here.
        System.exit(0);
    }

    public static void restartApp(Activity activity) {
        CrashLogger.logMessage(Log.INFO, "Restarting App");
        activity.finishAffinity();
        Intent intent = new Intent(getContext(), SplashActivity.class);
        int mPendingIntentId = 0;
        // FLAG_CANCEL_CURRENT replaces any earlier pending restart with request code 0.
        PendingIntent mPendingIntent = PendingIntent.getActivity(getContext(), mPendingIntentId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // The alarm fires 100 ms later, after System.exit has ended this process, and starts
        // SplashActivity in a fresh one.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }
}
