/*
 * Guides a user whose profile is missing or incomplete through steps. Each step is a
 * CreateProfileStep fragment placed in one container by replaceStep, which also records it as the
 * current step. The shared omit and next buttons forward to the current step, and the steps move
 * on by calling the show methods here. When a step's data is missing, a show method falls through
 * to the next one: profile to knowledge to image, and suggested friends to welcome post to splash.
 * A template-id request started in onCreate fills templateIds, which the welcome-post step needs.
 */
package net.norderio.androidapps.ui.activities;

import android.util.Log;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.presenter.ProfilePresenter;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.data.database.AppDatabase;
import net.norderio.androidapps.data.net.chat.LoadProfileTask;
import net.norderio.androidapps.data.net.templates.TemplateIdsParser;
import net.norderio.androidapps.definition.IntegerList;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.PostType;
import net.norderio.androidapps.ui.fragments.profile.CreateProfileStep;
import net.norderio.androidapps.ui.fragments.profile.ProfileImageFragment;
import net.norderio.androidapps.ui.fragments.profile.ProfileKnowledgeFragment;
import net.norderio.androidapps.ui.fragments.profile.ProfileNickFragment;
import net.norderio.androidapps.ui.fragments.profile.ProfileSuggestedFragment;
import net.norderio.androidapps.ui.fragments.profile.WelcomeSplashFragment;
import net.norderio.androidapps.ui.fragments.publish.PublishEventFragment;
import net.norderio.androidapps.util.CrashLogger;

public class CreateProfileActivity extends ActionResultActivity {

    /**
     * Created in onCreate; it stays null when the activity finishes straight away.
     */
    private ProfilePresenter profilePresenter;
    /**
     * Null until the first replaceStep; the button listeners and result forwarders check its type
     * or null before using it.
     */
    private CreateProfileStep currentStep;
    /**
     * Filled asynchronously by the parser; it stays null if no ids arrive or if the welcome-post
     * step is reached first.
     */
    private ArrayList<Integer> templateIds = null;

    public CreateProfileActivity() {
        backEnabled = false;
    }

    public void showProfileStep() {
        if (AppApplication.getConfig().isNickStepEnabled()) {
            replaceStep(new ProfileNickFragment());
            AppApplication.trackScreen("Complete profile: Nick and email");
        } else {
            showKnowledgeStep();
        }
    }

    /**
     * Starts the profile load without waiting, passes pointsMessageId as the "tab" extra, and
     * finishes so back cannot return to this flow.
     */
    public void goToMainActivity(int pointsMessageId) {
        new LoadProfileTask().execute();
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("refreshFragments", true);
        intent.putExtra("tab", pointsMessageId);
        startActivity(intent);
        finish();
    }

    /**
     * The dialog cannot be cancelled; its only button retries by reloading the presenter's data.
     */
    public void showError(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(title);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.generic_try_again, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                profilePresenter.loadData();
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go only to the image and publish steps, before the superclass handles them.
        if (currentStep instanceof ProfileImageFragment)
            ((ProfileImageFragment) currentStep).onActivityResult(requestCode, resultCode, data);
        if (currentStep instanceof PublishEventFragment)
            ((PublishEventFragment) currentStep).onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashLogger.logMessage(Log.INFO, "onCreate CreateProfileActivity");

        // A logged-in user with a complete profile leaves at once, without a layout, presenter or
        // listeners.
        if (UserSession.isLoggedIn() && !AppApplication.getConfig().isIncomplete()) {
            finish();
        } else {
            setContentView(R.layout.activity_create_profile);

            rootView = findViewById(R.id.root_view);

            profilePresenter = new ProfilePresenter(this);

            rootView.findViewById(R.id.omit_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentStep != null)
                        currentStep.onOmit();
                }
            });
            rootView.findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentStep != null)
                        currentStep.onContinue();
                }
            });

            // The callback only stores the ids; an empty result leaves templateIds null, so
            // showWelcomePostStep then goes to the splash.
            TemplateIdsParser templateIdsParser = new TemplateIdsParser(new TemplateIdsParser.TemplateIdsCallback() {
                @Override
                public void onTemplatesLoaded(ArrayList<Integer> templatingIds) {
                    templateIds = templatingIds;
                }

                @Override
                public void onTemplatesEmpty() {
                }
            }, 10);
            templateIdsParser.execute();
        }
    }

    /**
     * Left empty so the back button does nothing during the flow.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CrashLogger.logMessage(Log.INFO, "onDestroy CreateProfileActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        CrashLogger.logMessage(Log.INFO, "onPause CreateProfileActivity");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (currentStep instanceof ProfileImageFragment)
            ((ProfileImageFragment) currentStep).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CrashLogger.logMessage(Log.INFO, "onResume CreateProfileActivity");
    }

    @Override
    protected void onStart() {
        super.onStart();
        CrashLogger.logMessage(Log.INFO, "onStart CreateProfileActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        CrashLogger.logMessage(Log.INFO, "onStop CreateProfileActivity");
    }

    public ProfilePresenter getProfilePresenter() {
        return profilePresenter;
    }

    @Override
    public void onCommentUpdated(int event, int chatId, IntegerList userIds) {

    }

    @Override
    public void onFollowChanged(String id, boolean isFollowed, int points) {
        if (currentStep instanceof ProfileSuggestedFragment)
            ((ProfileSuggestedFragment) currentStep).onFollowChanged(id, isFollowed, points);
    }

    @Override
    public void onPointsUpdated(Points newPointsAdded, int pointsMessageId) {
        // Only message id 1 ends the flow, opening the main activity with tab 0.
        if (pointsMessageId == 1)
            goToMainActivity(0);
    }

    @Override
    protected void updateComments(int status_id, int comments) {

    }

    @Override
    public void onLikeChanged(int userId, boolean isOnline) {

    }

    /**
     * Uses commitAllowingStateLoss so asynchronous callbacks can switch steps after state saving.
     * The omit button becomes INVISIBLE rather than GONE for steps that cannot be skipped.
     */
    private void replaceStep(CreateProfileStep fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, (Fragment) fragment);
        transaction.commitAllowingStateLoss();

        currentStep = fragment;
        rootView.findViewById(R.id.omit_button).setVisibility(currentStep.isOmittable() ? View.VISIBLE : View.INVISIBLE);
    }

    public void showImageStep() {
        // Starts fetching friends before the image step is placed.
        profilePresenter.fetchFacebookFriends();
        replaceStep(new ProfileImageFragment());
        ((LinearLayout) rootView.findViewById(R.id.page_indicator)).getChildAt(2).setBackgroundResource(R.drawable.indicator_page_shown);
        AppApplication.trackScreen("Complete profile: Image");
    }

    public void showKnowledgeStep() {
        // The knowledge step needs exactly three level names; otherwise the flow goes to the image
        // step. Indicator 1 is marked either way, so falling through marks both 2 and 1.
        if (profilePresenter.getLevelNames() != null && profilePresenter.getLevelNames().length == 3) {
            replaceStep(new ProfileKnowledgeFragment());
            AppApplication.trackScreen("Complete profile: Knowledge");
        } else {
            showImageStep();
        }
        ((LinearLayout) rootView.findViewById(R.id.page_indicator)).getChildAt(1).setBackgroundResource(R.drawable.indicator_page_shown);
    }

    public void showWelcomePostStep() {
        // The welcome post needs a profile image URL, at least one template id and post type 10 in
        // the database; if any is missing, the splash is shown instead.
        if (profilePresenter.getProfile().getImage() == null
                || profilePresenter.getProfile().getImage().getFullUrl() == null
                || templateIds == null
                || templateIds.isEmpty()) {
            showWelcomeSplash();
        } else {
            PostType welcomePost = AppDatabase.getPostType(this, 10);
            if (welcomePost != null) {
                welcomePost.setTemplate(7);
                // The post type and template ids are placed on this activity's intent, not in
                // fragment arguments.
                getIntent().putExtra("postType", welcomePost);
                getIntent().putExtra("templatingIds", templateIds);
                replaceStep(new PublishEventFragment());
                AppApplication.trackScreen("Complete profile: Publish Welcome Post");
            } else {
                showWelcomeSplash();
            }
        }
        ((LinearLayout) rootView.findViewById(R.id.page_indicator)).getChildAt(4).setBackgroundResource(R.drawable.indicator_page_shown);
    }

    public void showWelcomeSplash() {
        // The splash marks indicators 4 and 5 and relabels the next button with the end text.
        replaceStep(new WelcomeSplashFragment());
        ((LinearLayout) rootView.findViewById(R.id.page_indicator)).getChildAt(4).setBackgroundResource(R.drawable.indicator_page_shown);
        ((LinearLayout) rootView.findViewById(R.id.page_indicator)).getChildAt(5).setBackgroundResource(R.drawable.indicator_page_shown);
        AppApplication.trackScreen("Complete profile: Welcome Splash");
        ((TextView) rootView.findViewById(R.id.next_button)).setText(R.string.generic_end);
    }

    public void showSuggestedFriendsStep() {
        // Suggested friends are shown only when the presenter has a non-empty list; otherwise the
        // flow goes to the welcome post. Indicator 3 is marked in both cases.
        if (profilePresenter.getFriends() != null && !profilePresenter.getFriends().isEmpty()) {
            replaceStep(new ProfileSuggestedFragment());
            AppApplication.trackScreen("Complete profile: Suggested Friends");
        } else {
            showWelcomePostStep();
        }
        ((LinearLayout) rootView.findViewById(R.id.page_indicator)).getChildAt(3).setBackgroundResource(R.drawable.indicator_page_shown);
    }
}
