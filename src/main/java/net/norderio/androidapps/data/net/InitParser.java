/*
 * Runs the app's startup init request and turns its reply into local state. The constructor queues
 * query parameters describing the device, the app and the versions of the cached catalogs.
 * doInBackground lets the parent class perform the call, then parses the JSON into fields on the
 * worker thread. onPostExecute, on the main thread, writes catalogs to AppDatabase, versions to
 * the "versions" preferences and session data to AppApplication, then reports to the listener. A
 * reply takes one of three paths: a stop_loading splash, a ban message, or the full payload.
 */
package net.norderio.androidapps.data.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;
import java.util.Iterator;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.database.AppDatabase;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Category;
import net.norderio.androidapps.definition.Poll;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.definition.PostType;
import net.norderio.androidapps.definition.ProfileRequirements;
import net.norderio.androidapps.definition.Splash;
import net.norderio.androidapps.definition.User;
import net.norderio.androidapps.definition.UserProfile;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.DeviceUtils;
import net.norderio.androidapps.util.PostFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Parses a call to the API init method.
 */
public class InitParser extends ApiParser {

    /**
     * onPostExecute calls exactly one of these per run: onInit for a normal or stop_loading reply,
     * onError for a ban message or any failure.
     */
    public interface InitListener {
        /** Called when the init call was successful.
         *
         * @param profile People or {@code null} if the user is anonymous.
         * @param splash Splash response if the user needs it.
         * @param hasNotifications Flag that indicates people have unread notifications or not.
         */
        void onInit(UserProfile profile, Splash splash, boolean hasNotifications, ProfileRequirements config);

        /** Called when an error occurs.
         *
         * @param message Message with the error.
         */
        void onError(String message);
    }

    /** Listener that will be notified as a result of the result. */
    private final InitListener listener;

    /** Categories parsed. */
    private ArrayList<Category> categories = null;

    /** Types parsed. */
    private ArrayList<PostType> postTypes = null;

    /** Medals list. */
    private ArrayList<Badge> medals = null;

    /** Filters list. */
    private ArrayList<Poll> filters = null;

    /** Timeline posts from API. */
    private ArrayList<Post2> timeline = null;

    /** Flags for versioning info. */
    private int catVersion = -1, typesVersion = -1, medalsVersion = -1, filtersVersion = -1;

    /** List of activated feature flags. */
    private ArrayMap<String, Boolean> featureFlags;

    /** Splash loaded. */
    private Splash splash = null;

    /** People that executed the call. Can be {@code null} if the person is logged out. */
    private UserProfile profile = null;

    /** Ranking of users. */
    private ArrayList<User> ranking;

    /** Requirements for profile completion. */
    private ProfileRequirements config;

    /** Message to display when the people is banned */
    private String bannedMessage = null;

    /** Flag that indicates people has unread notifications or not. */
    private boolean hasNotifications = false;

    /**
     * The four version arguments are sent as cat_version, types_version, medals_version and
     * filters_version so the server knows which catalog versions are already stored, and lastPost
     * is sent as last_notification.
     */
    public InitParser(InitListener listener, int catV, int typesV, int medalsV, int filterV, String lastPost, int lastSplash, boolean network, Location loc) {
        super("init", requestType.GET, true);
        this.listener = listener;

        addParam("last_splash", lastSplash);
        addParam("os", "android");
        addParam("app_version", AppApplication.getVersionCode());
        addParam("country", DeviceUtils.getCountryCode());
        addParam("cat_version", catV);
        addParam("types_version", typesV);
        addParam("medals_version", medalsV);
        addParam("filters_version", filterV);
        addParam("device_id", DeviceUtils.getAndroidId());
        addParam("last_notification", lastPost);
        // The network parameter is added as 1 only when the flag is true; with false it is left
        // out of the request rather than sent as 0.
        if (network) {
            addParam("network", 1);
        }
        // The location travels as one "latitude,longitude" string, for example 40.4,-3.7; with no
        // location the parameter is omitted.
        if (loc != null) {
            addParam("location", loc.getLatitude() + "," + loc.getLongitude());
        }
    }

    /**
     * Parses only when the parent call left success set, and only fills fields that onPostExecute
     * reads later, so nothing here touches the database or preferences.
     */
    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);
        if (success) {
            try {
                // A stop_loading value of 1 wins over everything else: only the splash is parsed
                // and marked shown, so every catalog list stays null and every version stays -1.
                // onPostExecute then saves nothing but still calls onInit with that splash and a
                // null profile and config. If the splash is malformed, the error is logged and
                // onInit gets a null splash.
                if (this.response.has("stop_loading") && this.response.getInt("stop_loading") == 1) {
                    try {
                        this.splash = Splash.fromJson(this.response.getJSONObject("splash"));
                        this.splash.markShown();
                    } catch (JSONException e) {
                        CrashLogger.logMessage(Log.ERROR, "Error parsing splash");
                        CrashLogger.logException(e);
                    }
                } else if (this.response.has("banned") && !this.response.isNull("banned")) {
                    this.bannedMessage = this.response.getString("banned");
                } else {
                    // Categories
                    if (this.response.has("categories")) {
                        JSONArray catsList = this.response.getJSONArray("categories");
                        this.categories = new ArrayList<>();
                        for (int j = 0; j < catsList.length(); j++) {
                            try {
                                // A malformed element is logged and skipped so that one bad entry
                                // does not drop the whole list, whereas a missing or non-array
                                // "categories" value throws to the outer catch.
                                this.categories.add(Category.fromJson(catsList.getJSONObject(j)));
                            } catch (JSONException ex) {
                                CrashLogger.logMessage(Log.ERROR, "Error parsing categories");
                                CrashLogger.logException(ex);
                            }
                        }
                        // The version is read only when the list was present. If it is missing,
                        // getInt throws, the outer catch clears success and the whole init fails.
                        // A version left at -1 is not written in onPostExecute.
                        this.catVersion = this.response.getInt("cat_version");
                    }

                    // Post types
                    if (this.response.has("types")) {
                        JSONArray typesList = this.response.getJSONArray("types");
                        this.postTypes = new ArrayList<>();
                        for (int j = 0; j < typesList.length(); j++) {
                            try {
                                this.postTypes.add(PostType.fromJson(typesList.getJSONObject(j)));
                            } catch (JSONException ex) {
                                CrashLogger.logMessage(Log.ERROR, "Error parsing types");
                                CrashLogger.logException(ex);
                            }
                        }
                        this.typesVersion = this.response.getInt("types_version");
                    }

                    // Medals
                    if (this.response.has("medals_info")) {
                        JSONArray medalsList = this.response.getJSONArray("medals_info");
                        medals = new ArrayList<>();
                        for (int j = 0; j < medalsList.length(); j++) {
                            try {
                                medals.add(Badge.fromJson(medalsList.getJSONObject(j)));
                            } catch (JSONException ex) {
                                CrashLogger.logMessage(Log.ERROR, "Error parsing medals");
                                CrashLogger.logException(ex);
                            }
                        }
                        medalsVersion = response.getInt("medals_version");
                    }

                    // Filters
                    if (this.response.has("filters")) {
                        JSONArray filtersList = this.response.getJSONArray("filters");
                        filters = new ArrayList<>();
                        for (int j = 0; j < filtersList.length(); j++) {
                            try {
                                Poll filter = Poll.fromJson(filtersList.getJSONObject(j));
                                // Poll.fromJson can yield null, which is skipped rather than
                                // stored.
                                if (filter != null) {
                                    filters.add(filter);
                                }
                            } catch (JSONException ex) {
                                CrashLogger.logMessage(Log.ERROR, "Error parsing filters");
                                CrashLogger.logException(ex);
                            }
                        }
                        filtersVersion = response.getInt("filters_version");
                    }

                    // Check the splash
                    if (this.response.has("splash")) {
                        try {
                            this.splash = Splash.fromJson(this.response.getJSONObject("splash"));
                        } catch (JSONException ex) {
                            CrashLogger.logMessage(Log.ERROR, "Error parsing splash");
                            CrashLogger.logException(ex);
                        }
                    }

                    // Parse the requirements for profile completion
                    this.config = ProfileRequirements.fromJson(this.response);

                    // Parse the profile of an existing populated user
                    if (this.response.has("profile")) {
                        try {
                            this.profile = UserProfile.fromJson(this.response.getJSONObject("profile"));
                        } catch (JSONException ex) {
                            CrashLogger.logMessage(Log.ERROR, "Error parsing user");
                            CrashLogger.logException(ex);
                        }
                    }

                    // Parse unread notifications
                    if (this.response.has("has_notifications")) {
                        try {
                            // Only the integer 1 counts as having unread notifications; any other
                            // number gives false, and a non-numeric value is logged and leaves
                            // false.
                            this.hasNotifications = this.response.getInt("has_notifications") == 1;
                        } catch (JSONException ex) {
                            CrashLogger.logMessage(Log.ERROR, "Error parsing has_notifications");
                            CrashLogger.logException(ex);
                        }
                    }

                    // Parse timeline posts
                    if (this.response.has("timeline")) {
                        timeline = new ArrayList<>();
                        JSONArray postsList = this.response.getJSONArray("timeline");
                        for (int j = 0; j < postsList.length(); j++) {
                            try {
                                // Only add the post if it has a valid template and enough images for it
                                Post2 post = Post2.fromJson(postsList.getJSONObject(j));
                                // After PostFactory accepts the template, template 3 needs at
                                // least two images and every other template at least one. For
                                // example, a template 3 post with one image is dropped, while a
                                // template 1 post with one image is kept.
                                if (PostFactory.isValidPostType(post.getTemplate()) && ((post.getTemplate() != 3 && !post.getImages().isEmpty()) || (post.getTemplate() == 3 && post.getImages().size() >= 2))) {
                                    timeline.add(post);
                                }
                            } catch (JSONException ex) {
                                CrashLogger.logMessage(Log.ERROR, "Error parsing init timeline posts");
                                CrashLogger.logException(ex);
                            }
                        }
                    }

                    // Set feature flags
                    if (this.response.has("app_features")) {
                        // The map is created before parsing, so if app_features is present but
                        // malformed, it stays non-null and keeps whatever flags were read before
                        // the failure.
                        featureFlags = new ArrayMap<>();
                        try {
                            JSONObject features = this.response.getJSONObject("app_features");
                            Iterator<String> it = features.keys();
                            while (it.hasNext()) {
                                String flagName = it.next();
                                Object obj = features.get(flagName);
                                // Integers map to true unless 0, and strings to true unless "0";
                                // values of any other JSON type are ignored. For
                                // {"a":1,"b":"0","c":true} the map holds a=true and b=false, with
                                // no entry for c.
                                if (obj instanceof Integer) {
                                    featureFlags.put(flagName, (Integer)obj != 0);
                                } else if (obj instanceof String) {
                                    featureFlags.put(flagName, !obj.equals("0"));
                                }
                            }
                        } catch (JSONException ex) {
                            CrashLogger.logMessage(Log.ERROR, "Error parsing init app features");
                            CrashLogger.logException(ex);
                        }
                    }

                    // Parse ranking info
                    if (this.response.has("ranking")) {
                        JSONArray postsList = this.response.getJSONArray("ranking");
                        ranking = new ArrayList<>();
                        for (int j = 0; j < postsList.length(); j++) {
                            try {
                                ranking.add(User.fromJson(postsList.getJSONObject(j)));
                            } catch (JSONException ex) {
                                CrashLogger.logMessage(Log.ERROR, "Error parsing init ranking");
                                CrashLogger.logException(ex);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // Any JSONException not caught per item, such as a missing version field or a
                // non-array list, turns the whole reply into a failure even though the HTTP call
                // worked. Fields parsed before it keep their values, but onPostExecute no longer
                // uses them.
                success = false;
                CrashLogger.logMessage(Log.ERROR, "Error parsing " + endpoint);
                CrashLogger.logException(e);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Void v) {
        if (success) {
            // A ban message takes priority, so nothing is saved and onInit is not called.
            if (!TextUtils.isEmpty(bannedMessage)) {
                listener.onError(bannedMessage);
            } else {
                // A null list means the reply did not carry that catalog, so its save is skipped.
                if (categories != null) {
                    AppDatabase.saveCategories(categories);
                }
                if (postTypes != null) {
                    AppDatabase.savePostTypes(postTypes);
                }
                if (medals != null) {
                    AppDatabase.saveMedals(medals);
                }
                if (filters != null) {
                    AppDatabase.saveFilters(filters);
                }

                // The versions are written only after the catalogs above have been handed to
                // AppDatabase; apply writes the edits in the background.
                SharedPreferences prefs = AppApplication.getInstance().getSharedPreferences("versions", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // -1 marks a version the reply did not include, so no value is written for it.
                if (catVersion != -1) {
                    editor.putInt("cat_version", catVersion);
                }
                if (typesVersion != -1) {
                    editor.putInt("types_version", typesVersion);
                }
                if (medalsVersion != -1) {
                    editor.putInt("medals_version", medalsVersion);
                }
                if (filtersVersion != -1) {
                    editor.putInt("filters_version", filtersVersion);
                }
                editor.apply();

                // The following count falls back to 0 for anonymous users, whose profile is null;
                // feature flags, timeline and ranking are passed as null when the reply did not
                // contain them.
                AppApplication.setInitData(featureFlags, timeline, ranking, profile != null ? profile.getFollowingCount() : 0, getPoints(), getBadges());
                listener.onInit(profile, splash, hasNotifications, config);
            }
        } else if (responseCode == 500) {
            listener.onError(AppApplication.getContext().getString(R.string.error_init));
        } else {
            listener.onError(errorMessage);
        }
    }
}
