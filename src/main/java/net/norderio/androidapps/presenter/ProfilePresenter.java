/*
 * Runs a multi-step profile setup in this order: nick, mail and referrer; then knowledge level and
 * topics; then avatar; then suggested friends. Each step moves on through the activity's show
 * methods when its request succeeds. For a logged-in user, UserEditParser loads the profile first.
 * A new user goes through Signup, after which onSignedUp reloads the profile and resubmits the
 * stored nick and typed referrer through the logged-in path. The shared task field acts as a lock:
 * each submit method returns at once while it is non-null, and the callbacks of the submitted
 * requests clear it.
 */
package net.norderio.androidapps.presenter;

import android.util.Log;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.collection.SimpleArrayMap;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.data.net.login.Signup;
import net.norderio.androidapps.data.net.user.EditUserTask;
import net.norderio.androidapps.data.net.user.SuggestUsersTask;
import net.norderio.androidapps.data.net.user.UpdateImageTask;
import net.norderio.androidapps.data.net.user.UserEditParser;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.ImageInfo;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.ProfileRequirements;
import net.norderio.androidapps.definition.Topic;
import net.norderio.androidapps.definition.UserProfile;
import net.norderio.androidapps.ui.activities.CreateProfileActivity;
import net.norderio.androidapps.ui.fragments.profile.ProfileKnowledgeFragment;
import net.norderio.androidapps.ui.fragments.profile.ProfileNickFragment;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.ProgressHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presenter class for profile creation
 */
public class ProfilePresenter extends AsyncPresenter implements UserEditParser.UserEditCallback,
        SuggestUsersTask.SuggestUsersListener, UpdateImageTask.UpdateImageListener, Signup.SignupListener {

    /**
     * Set only from the referrer typed in the profile form and kept until the signup finishes.
     */
    private String typedReferrer;
    /**
     * Comma-joined Facebook friend ids, rebuilt on each friends response.
     */
    private StringBuilder friendIds;
    /**
     * -1 means no level chosen; submitLevel refuses to send while it holds this value.
     */
    private int level = -1;
    private ArrayList<Topic> options;
    /**
     * Nick from the signup form, kept for the resubmit in onSignedUp.
     */
    private String nick;
    private UserProfile profile;
    private String[] tags;
    private ImageInfo[] categories;
    /**
     * Referrer stored in the "user" preferences, or the typed one once it is sent with
     * check_referrer "1"; "" means none.
     */
    private String referrer;
    /**
     * True only when the user may type a referrer: a new user who came from the register button,
     * or a loaded profile with no nick and no stored referrer.
     */
    private boolean referrerEditable;
    private boolean needsMail;
    private boolean needsNick;

    private final CreateProfileActivity activity;
    private ProfileNickFragment profileView;
    private ProfileKnowledgeFragment levelView;
    private ArrayList<UserProfile> friends;

    public ProfilePresenter(CreateProfileActivity activity) {
        this.activity = activity;
        // Read with a default of "", so the equals("") checks below work when nothing is stored.
        referrer = AppApplication.getContext().getSharedPreferences("user", Context.MODE_PRIVATE).getString("referrer", "");
        if(UserSession.isLoggedIn()) {
            // A logged-in user waits for the profile to load; onUserEdit then shows the profile
            // step.
            task = new UserEditParser(this);
            task.execute();
        } else {
            // A new user has neither nick nor mail, so both fields are editable and validated.
            needsNick = true;
            needsMail = true;
            referrerEditable = activity.getIntent() != null && activity.getIntent().hasExtra("orig") &&
                    "registerButton".equals(activity.getIntent().getStringExtra("orig"));
            activity.showProfileStep();
        }
    }

    public boolean isEmailEditable() {
        return needsMail;
    }
    public boolean isNickEditable() {
        return needsNick;
    }

    public String[] getLevelNames() {
        return tags;
    }

    public ImageInfo[] getLevelImages() {
        return categories;
    }

    public ArrayList<UserProfile> getFriends() {
        return friends;
    }

    public ArrayList<Topic> getTopics() {
        return options;
    }

    public UserProfile getProfile() {
        return profile;
    }

    public void fetchFacebookFriends() {
        if(AccessToken.getCurrentAccessToken() != null) {
            GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONArrayCallback() {
                @Override
                public void onCompleted(JSONArray objects, GraphResponse response) {
                    // Ids are joined with commas except after the last, as in "11,42". A null
                    // array leaves an empty string, and a parse error keeps the ids read so far.
                    friendIds = new StringBuilder();
                    JSONObject friend;
                    if(objects != null) {
                        try {
                            for (int i = 0; i < objects.length(); i++) {
                                friend = objects.getJSONObject(i);
                                friendIds.append(friend.getString("id"));
                                if (i < objects.length() - 1)
                                    friendIds.append(",");
                            }
                        } catch (JSONException e) {
                            CrashLogger.logMessage(Log.ERROR, "Error parsing facebook friends");
                        }
                    }
                    new SuggestUsersTask(ProfilePresenter.this, "", friendIds.toString(), false).execute();
                }
            }).executeAsync();
        } else {
            // Without a Facebook session, suggestions are requested with null friend ids.
            new SuggestUsersTask(ProfilePresenter.this, "", null, false).execute();
        }
    }

    @Override
    public void onSuccess(ArrayList<UserProfile> friendsData) {
        // Stores the suggestions for getFriends; task is left alone because this request is never
        // held in it.
        friends = friendsData;
    }

    public boolean isReferrerEnabled() {
        return referrerEditable;
    }

    public void setLevel(int selectedLevel) {
        this.level = selectedLevel;
    }

    @Override
    public void onEditError(String message) {
        task = null;
        if(!activity.isFinishing())
            activity.showError(message);
    }

    @Override
    public void onSuccess(ImageInfo avatarData) {
        ProgressHelper.dismissProgressDialog();
        // Needs profile from an earlier load. A null avatar still dismisses progress and advances
        // the flow; it only skips the session URL.
        profile.setImage(avatarData);
        if(avatarData != null)
            UserSession.setAvatarUrl(avatarData.getFullUrl());
        task = null;
        activity.showSuggestedFriendsStep();
    }

    @Override
    public void onUserEdit(UserProfile profileData, ArrayList<Topic> optionsData, String[] tagsData, ImageInfo[] categoriesData) {
        profile = profileData;
        // A missing or empty nick or mail makes that field editable and checked in
        // submitRegistration.
        needsNick = profileData.getNick() == null || profileData.getNick().isEmpty();
        needsMail = profileData.getEmail() == null || profileData.getEmail().isEmpty();
        // A referrer may be typed only while the nick is unset and none is stored.
        referrerEditable = needsNick && referrer.equals("");
        options = optionsData;
        level = profileData.getExperience();
        tags = tagsData;
        categories = categoriesData;
        task = null;
        // The activity may be closing by the time the load returns, so the step is shown only
        // while it is alive.
        if(!activity.isFinishing() && !activity.isDestroyed()) {
            activity.showProfileStep();
        }
    }

    public void submitRegistration(ProfileNickFragment fragment, final String nickStr, String mail, String ref) {
        // One request at a time: a press while any task runs is ignored.
        if(task != null)
            return;

        profileView = fragment;

        boolean cancel = false;

        // Nick rules apply only while a nick is needed. It is required, must have at least five
        // characters, and may use only characters from the allowed pattern. Each failure marks the
        // field and blocks sending.
        if(needsNick) {
            if (TextUtils.isEmpty(nickStr)) {
                profileView.showFieldErrorRes("nick", R.string.error_field_required);
                cancel = true;
            } else if (nickStr.length() < 5) {
                profileView.showFieldErrorRes("nick", R.string.error_nick_too_short);
                cancel = true;
            } else if (!nickStr.matches("[A-Za-z0-9-_]+")) {
                profileView.showFieldErrorRes("nick", R.string.error_nick_forbidden_char);
                cancel = true;
            }
        }

        // An empty mail passes; only a non-empty, malformed address is refused.
        if(needsMail && !TextUtils.isEmpty(mail) && !Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            profileView.showFieldErrorRes("mail", R.string.error_invalid_email);
            cancel = true;
        }

        SimpleArrayMap<String, String> params = new SimpleArrayMap<String, String>();

        if(!cancel) {

            ProgressHelper.showProgressDialog(activity, R.string.generic_sending);
            if (needsNick)
                params.put("nick", nickStr);

            // A typed referrer is sent with check_referrer "1" and remembered. A stored one is
            // sent with "0". With neither, no referrer key is sent.
            if(referrerEditable) {
                params.put("referrer", ref);
                params.put("check_referrer", "1");
                referrer = ref;
            } else if (!referrer.equals("")) {
                params.put("referrer", referrer);
                params.put("check_referrer", "0");
            }

            // Sent whenever mail is needed, even as an empty string.
            if(needsMail)
                params.put("mail", mail);

            task = new EditUserTask(new EditUserTask.EditUserListener() {
                @Override
                public void onSuccess() {
                    UserSession.setNick(nickStr);
                    AppApplication.getConfig().onNickSaved();
                    ProgressHelper.dismissProgressDialog();
                    activity.showKnowledgeStep();
                    profileView = null;
                    task = null;
                }

                @Override
                public void onError(String message, String field) {
                    ProgressHelper.dismissProgressDialog();
                    // A rejected stored referrer is erased from preferences and memory, and the
                    // fragment's onContinue runs instead of an error. Any other field error, or an
                    // error on a typed referrer, is shown on its field.
                    if(!referrerEditable && field.equals("referrer")) {
                        AppApplication.getContext().getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("referrer", "").apply();
                        referrer = "";
                        profileView.onContinue();
                    } else
                        profileView.showFieldError(field, message);
                    task = null;
                }
            }, params);
            task.execute();
            AppApplication.trackEvent("Profile", "Main", "Save changes");
        }
    }

    /**
     * Creates the account first. nick and the typed referrer are kept so they can be saved once
     * onSignedUp reloads the profile.
     */
    public void submitRegistration(ProfileNickFragment fragment, String nickStr, String mail, String password, String ref) {
        if(task != null)
            return;

        profileView = fragment;

        boolean cancel = false;

        // Unlike the logged-in path, the nick is always checked here, and the password must be
        // present and at least six characters long.
        if (TextUtils.isEmpty(nickStr)) {
            profileView.showFieldErrorRes("nick", R.string.error_field_required);
            cancel = true;
        } else if (nickStr.length() < 5) {
            profileView.showFieldErrorRes("nick", R.string.error_nick_too_short);
            cancel = true;
        } else if (!nickStr.matches("[A-Za-z0-9-_]+")) {
            profileView.showFieldErrorRes("nick", R.string.error_nick_forbidden_char);
            cancel = true;
        }

        if (TextUtils.isEmpty(password)) {
            fragment.showFieldError("password", fragment.getString(R.string.error_password_empty));
            cancel = true;
        } else if (password.length() < 6) {
            profileView.showFieldErrorRes("password", R.string.error_password_too_short);
            cancel = true;
        }

        if(needsMail && !TextUtils.isEmpty(mail) && !Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            profileView.showFieldErrorRes("mail", R.string.error_invalid_email);
            cancel = true;
        }

        if(!cancel) {
            // Read back inside onSignedUp's profile load to finish the profile through the other
            // submitRegistration.
            nick = nickStr;
            typedReferrer = ref;
            task = new Signup(this, mail, password);
            task.execute();
            AppApplication.trackEvent("Profile", "Main", "Save changes");
        }
    }

    @Override
    public void onError(String message) {
    }

    @Override
    public void loadData() {

    }

    @Override
    public void onSignedUp(UserProfile profileData, ProfileRequirements requirements, ArrayList<Badge> achievements, Points p) {
        // Cleared first so the follow-up UserEditParser can take the slot.
        task = null;
        UserSession.saveUser(profileData);
        AppApplication.setCustomDimensionValue(1, "Yes");
        AppApplication.getContext().getSharedPreferences("login", Context.MODE_PRIVATE).edit().putInt("loginMethod", 0).apply();
        profileView.hideAccountFields();
        AppApplication.setProfileRequirements(requirements);

        // The reloaded profile fills the same fields as onUserEdit but leaves needsNick and
        // referrerEditable as the constructor set them for a new user. So the resubmit still sends
        // the nick and, when editable, the typed referrer with check_referrer "1".
        task = new UserEditParser(new UserEditParser.UserEditCallback() {
            @Override
            public void onUserEdit(UserProfile profileData, ArrayList<Topic> optionsData, String[] tagsData, ImageInfo[] categoriesData) {
                profile = profileData;
                options = optionsData;
                level = profileData.getExperience();
                tags = tagsData;
                categories = categoriesData;
                // task is cleared before submitRegistration, whose guard would otherwise return.
                // needsMail is set false so the null mail skips both the address check and the
                // mail parameter.
                task = null;
                needsMail = false;
                submitRegistration(profileView, nick, null, typedReferrer);
            }

            @Override
            public void onEditError(String message) {
                task = null;
                profileView.setActivityTitle(message);
            }
        });
        task.execute();
    }

    @Override
    public void onError() {
        task = null;
        activity.showError(R.string.error_generic);
    }

    @Override
    public void onSignupFailed(String message) {
        task = null;
        profileView.setActivityTitle(message);
    }

    public void submitLevel(ProfileKnowledgeFragment fragment) {
        if (task != null)
            return;

        levelView = fragment;
        // -1 is only the starting value; a level from the loaded profile or from setLevel passes.
        if(level == -1) {
            activity.showError(R.string.error_level_unselected);
            return;
        }

        ProgressHelper.showProgressDialog(activity, R.string.generic_sending);

        StringBuilder selectedIds = new StringBuilder();
        // Needs options from a profile load. Selected topic keys are comma-joined, so keys 2 and 5
        // give "2,5". The trailing comma is removed only when something was picked, so no
        // selection sends "".
        for(Topic option : options) {
            if(option.isSelected())
                selectedIds.append(option.getKey()).append(",");
        }
        if(selectedIds.length() > 0)
            selectedIds.deleteCharAt(selectedIds.length() - 1);

        task = new EditUserTask(new EditUserTask.EditUserListener() {
            @Override
            public void onSuccess() {
                ProgressHelper.dismissProgressDialog();
                AppApplication.getConfig().onLevelSaved();
                activity.showImageStep();
                levelView = null;
                task = null;
            }

            @Override
            public void onError(String message, String field) {
                levelView.setActivityTitle(message);
                levelView = null;
                task = null;
            }
        }, level, selectedIds.toString());
        task.execute();
    }

    public void uploadAvatar(Uri avatar) {
        if(task != null)
            return;

        ProgressHelper.showProgressDialog(activity, R.string.generic_sending);
        // The progress dialog shown here is dismissed in onSuccess(ImageInfo).
        task = new UpdateImageTask(this, avatar);
        task.execute();
    }
}
