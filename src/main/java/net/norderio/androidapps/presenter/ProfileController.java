/*
 * Validates and submits the profile edit form of ChangeProfileActivity, after loading the current
 * profile, topics and attribute labels into it. loadData starts a UserEditParser whose onUserEdit
 * binds the profile and keeps the topic list; saveProfile then checks the fields, shows or clears
 * an error per field, and sends the values with the experience level, attribute choices and
 * selected topics through an EditUserTask. Results come back through onSuccess, onError and
 * onEditError.
 */
package net.norderio.androidapps.presenter;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.collection.SimpleArrayMap;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.net.user.EditUserTask;
import net.norderio.androidapps.data.net.user.UserEditParser;
import net.norderio.androidapps.definition.Choice;
import net.norderio.androidapps.definition.ImageInfo;
import net.norderio.androidapps.definition.Topic;
import net.norderio.androidapps.definition.UserProfile;
import net.norderio.androidapps.ui.activities.ChangeProfileActivity;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.ProgressHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileController extends AsyncPresenter implements UserEditParser.UserEditCallback, EditUserTask.EditUserListener {

	private final ChangeProfileActivity activity;
	private final ArrayList<Topic> topics = new ArrayList<>();
	/**
	 * -1 until setLevel is called; loadData resets it, and saveProfile sends it as text either
	 * way.
	 */
	private int experience = -1;

	public ProfileController(ChangeProfileActivity activity) {
		this.activity = activity;
	}

	public void saveProfile(String website, String description, String localization, String facebook, String twitter,
													String googlePlus, String instagram, String snapchat, String youtube,
													ArrayList<Choice> attributes) {
		String cleanWebsite;
		if (!TextUtils.isEmpty(website) && !website.startsWith("http"))
			cleanWebsite = "http://" + website;
		else
			cleanWebsite = website;

		// Every field is checked before anything is sent, so each one shows its error or has it
		// cleared with null in a single pass.
		boolean error = false;

		if (!TextUtils.isEmpty(cleanWebsite) && !URLUtil.isValidUrl(cleanWebsite)) {
			error = true;
			activity.showErrorResource("url", R.string.error_incorrect_url);
		} else
			activity.showFieldError("url", null);

		if (!TextUtils.isEmpty(localization) && !localization.matches("")) {
			error = true;
			activity.showErrorResource("city", R.string.error_invalid_value);
		} else
			activity.showFieldError("city", null);
		if (!TextUtils.isEmpty(facebook) && !facebook.matches("")) {
			error = true;
			activity.showErrorResource("facebook", R.string.error_invalid_value);
		} else
			activity.showFieldError("facebook", null);
		if (!TextUtils.isEmpty(instagram) && !instagram.matches("")) {
			error = true;
			activity.showErrorResource("instagram", R.string.error_invalid_value);
		} else
			activity.showFieldError("instagram", null);
		if (!TextUtils.isEmpty(twitter) && !twitter.matches("")) {
			error = true;
			activity.showErrorResource("twitter", R.string.error_invalid_value);
		} else
			activity.showFieldError("twitter", null);
		// The Google Plus value must be all digits: "12345" passes, "12a" fails.
		if (!TextUtils.isEmpty(googlePlus) && !googlePlus.matches("[0-9]+")) {
			error = true;
			activity.showErrorResource("gplus", R.string.error_invalid_value);
		} else
			activity.showFieldError("gplus", null);
		if (!TextUtils.isEmpty(snapchat) && !snapchat.matches("")) {
			error = true;
			activity.showErrorResource("snapchat", R.string.error_invalid_value);
		} else
			activity.showFieldError("snapchat", null);
		if (!TextUtils.isEmpty(youtube) && !youtube.matches("")) {
			error = true;
			activity.showErrorResource("youtube", R.string.error_invalid_value);
		} else
			activity.showFieldError("youtube", null);

		SimpleArrayMap<String, String> params = new SimpleArrayMap<>();
		// Nothing is sent and no progress dialog appears if any field failed.
		if (!error) {
			ProgressHelper.showProgressDialog(activity, R.string.generic_sending);

			params.put("experience", Integer.toString(experience));
			params.put("profile_website", cleanWebsite);
			params.put("", description);
			params.put("city", localization);
			params.put("profile_facebook", facebook);
			params.put("profile_twitter", twitter);
			params.put("profile_google_plus", googlePlus);
			params.put("profile_instagram", instagram);
			params.put("profile_snapchat", snapchat);
			params.put("profile_youtube", youtube);
			JSONObject attrJson = new JSONObject();

			try {
				// Keys are the choice indexes as strings, so index 3 becomes key "3"; if put
				// throws, the choices added before it are still sent.
				for (Choice choice : attributes)
					attrJson.put(choice.getIndex() + "", choice.getValue());
			} catch (JSONException e) {
				CrashLogger.logMessage(Log.ERROR, "Error converting attributes to JSON");
				CrashLogger.logException(e);
			}
			params.put("attributes", attrJson.toString());

			// With no topics loaded the topics key is omitted; with topics but none selected it is
			// sent as an empty string.
			if (!topics.isEmpty()) {
				StringBuilder builder = new StringBuilder();
				for (Topic topic : topics) {
					if (topic.isSelected()) {
						builder.append(topic.getKey());
						builder.append(",");
					}
				}
				// Drops the trailing comma, so selected keys a and c give "a,c".
				if (builder.length() > 0)
					builder.deleteCharAt(builder.length() - 1);

				params.put("topics", builder.toString());
			}

			task = new EditUserTask(this, params);
			task.execute();

			AppApplication.trackEvent("Profile", "Main", "Save changes");
		}
	}

	public void setLevel(int experience) {
		this.experience = experience;
	}

	@Override
	public void onEditError(String result) {
		activity.showFieldError("loading", result);

		task = null;
	}

	@Override
	public void loadData() {
		// Cancels any previous load and forgets the level so a stale one is not sent.
		cancelTask();
		experience = -1;
		task = new UserEditParser(this);
		task.execute();
	}

	@Override
	public void onSuccess() {
		ProgressHelper.dismissProgressDialog();
		activity.showSavedDialog();
		task = null;
	}

	@Override
	public void onError(String data, String message) {
		// message is used as the field key and data as the text shown.
		activity.showFieldError(message, data);
		task = null;
	}

	@Override
	public void onUserEdit(UserProfile userProfile, ArrayList<Topic> topics, String[] attributeNames, ImageInfo[] attributeIcons) {
		// Without a profile the form cannot be filled, so the activity is closed.
		if (userProfile == null) {
			CrashLogger.logMessage(Log.ERROR, "ChangeProfilePresenter: error loading user");
			ProgressHelper.dismissProgressDialog();
			activity.finish();
			return;
		}

		// Holds references to the same Topic objects given to bindProfile; saveProfile reads their
		// selected state.
		this.topics.clear();
		if (topics != null)
			this.topics.addAll(topics);

		activity.bindProfile(userProfile, topics, attributeNames, attributeIcons);

		ProgressHelper.dismissProgressDialog();

		task = null;
	}
}
