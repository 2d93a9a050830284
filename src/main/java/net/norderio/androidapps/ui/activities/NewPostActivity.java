/*
 * Hosts the post-publishing form for the PostType passed in the intent, with one BasePostFragment
 * per template of that type. The fragments share a fragment_container, and tabs are shown only
 * when there is more than one. Submit, activity results and permission results all go to the
 * fragment at currentTab. Leaving the screen or switching tabs first checks that fragment's draft:
 * a saved draft lets it go at once, while an unsaved one asks the user. TabClickListener and
 * TabChangeConfirmListener drive tab switches through the package-private fields and selectTab. A
 * points update returns pendingPoints with a result code chosen by toggleResultFlag.
 */
package net.norderio.androidapps.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.PostType;
import net.norderio.androidapps.ui.custom_views.TextViewTTF;
import net.norderio.androidapps.ui.fragments.publish.BasePostFragment;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.PostFactory;

public class NewPostActivity extends BaseActivity {

    /**
     * Index into fragments of the form on screen, also read by TabClickListener.
     */
    int currentTab = 0;

    /**
     * Sized to the post type's template count in onCreate; package-private so the tab listeners
     * can reach the current draft.
     */
    BasePostFragment[] fragments;
    /**
     * Flipped by toggleResultFlag and read only when building the result in onPointsUpdated.
     */
    private boolean resultConfirmed;

    public NewPostActivity() {
        // Set in the constructor so the flag is in place before onCreate runs.
        requiresLogin = true;
        resultConfirmed = false;
    }

    void selectTab(int index) {
        // Switching tabs discards the leaving tab's draft and wipes the "draft" preferences, which
        // is why TabClickListener asks first when that draft is unsaved.
        fragments[currentTab].getDraft().clearDraft();

        SharedPreferences prefs = getSharedPreferences("draft", MODE_PRIVATE);
        prefs.edit().clear().apply();

        currentTab = index;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragments[index]);
        transaction.commit();

        LinearLayout tabLayout = findViewById(R.id.tabs);

        // Restyles every tab child, which assumes each child is the TextView added in onCreate:
        // the chosen index gets the selected background and text colour, the others the disabled
        // look.
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            if (i == index) {
                tabLayout.getChildAt(i).setBackgroundResource(R.drawable.background_tab_selected);

                ((TextView)tabLayout.getChildAt(i)).setTextColor(ContextCompat.getColor(this, R.color.text));
            } else {
                tabLayout.getChildAt(i).setBackgroundResource(R.drawable.background_tab_unselected);
                ((TextView)tabLayout.getChildAt(i)).setTextColor(ContextCompat.getColor(this, R.color.colorDarkDisabled));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        CrashLogger.logMessage(Log.DEBUG, "NewPostActivity onActivityResult");

        // Only the fragment on screen receives the result, so a form that started an activity must
        // still be current when it returns.
        fragments[currentTab].onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // While the current form is not active, back is ignored entirely.
        if (!fragments[currentTab].isActive()) {
            return;
        }

        // A saved draft leaves without asking, clearing the "draft" preferences first.
        if (fragments[currentTab].getDraft().isSaved()) {
            SharedPreferences prefs = getSharedPreferences("draft", MODE_PRIVATE);
            prefs.edit().clear().apply();
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(R.string.publish_exit_confirm);
            // Cancel only closes the dialog and keeps the user on the form.
            builder.setNeutralButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            // No discards the draft and its preferences before tracking the discard.
            builder.setNegativeButton(R.string.generic_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    fragments[currentTab].getDraft().clearDraft();
                    finish();

                    SharedPreferences prefs = getSharedPreferences("draft", MODE_PRIVATE);
                    prefs.edit().clear().apply();

                    AppApplication.trackEvent("Draft", "Discard on save");
                }
            });
            // Yes saves the draft and leaves; here the "draft" preferences are kept.
            builder.setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    fragments[currentTab].getDraft().saveDraft();

                    finish();

                    AppApplication.trackEvent("Draft", "Save");
                }
            });
            builder.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashLogger.logMessage(Log.DEBUG, "NewPostActivity onCreate");
        // A recreated screen gets the attached photo back from the draft, so it is not put in again.
        if (savedInstanceState != null) getIntent().removeExtra("attachedPhoto");

        // The session check runs before any layout, so an invalid session closes the screen
        // without building it.
        if (finishIfSessionInvalid()) {
            finish();
            return;
        }

        PostType postType = getIntent().getParcelableExtra("postType");
        // A default of -1 matches no template id, so currentTab stays at 0 unless a draft names
        // its template.
        int draftTemplate = getIntent().getIntExtra("draftTemplate", -1);

        // Without a post type nothing can be built, so the case is logged and the screen closes.
        if (postType == null) {
            CrashLogger.logException(new Throwable("NewPostActivity with postType = null"));
            finish();
            return;
        }

        backEnabled = false;

        setContentView(R.layout.activity_new_post);
        rootView = findViewById(R.id.root_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_text);

        toolbarTitle.setText(postType.getName());

        ActionBar actionBar = getSupportActionBar();

        // Up navigation is shown for every post type except id 10.
        if (actionBar != null && postType.getId() != 10) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        PostFactory.setupReceiptButtons(this);

        // One slot per template id, in the order the post type lists them.
        fragments = new BasePostFragment[postType.getTemplates().size()];
        LinearLayout tabLayout = findViewById(R.id.tabs);

        // With a single template there is nothing to choose, so the tab bar is hidden.
        if (fragments.length == 1) {
            fragments[0] = PostFactory.createFormFragment(postType.getTemplates().get(0));
            tabLayout.setVisibility(View.GONE);
        } else {
            for (int index = 0; index < fragments.length; index++) {

                int fragmentId = postType.getTemplates().get(index);

                // The tab whose template matches the draft opens first; for example, templates [1,
                // 5] with draftTemplate 5 give currentTab 1.
                if (fragmentId == draftTemplate) {
                    currentTab = index;
                }

                fragments[index] = PostFactory.createFormFragment(fragmentId);

                TextViewTTF tabView = new TextViewTTF(this);
                tabView.setBold(this);
                // Zero width with weight 1/n makes the tabs share the row equally; three templates
                // give each tab a weight of 1/3.
                tabView.setLayoutParams(new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    1f / fragments.length
                ));
                tabView.setGravity(Gravity.CENTER);
                tabView.setTextColor(ContextCompat.getColor(this, R.color.colorDarkDisabled));
                tabView.setBackgroundResource(R.drawable.background_tab_unselected);

                // Template ids 1 and 4 are labelled photos, 5 video and 6 receipt; any other id
                // leaves the tab without text.
                switch (fragmentId) {
                    case 1:
                    case 4:
                        tabView.setText(R.string.tab_photos);
                        break;
                    case 5:
                        tabView.setText(R.string.tab_video);
                        break;
                    case 6:
                        tabView.setText(R.string.tab_receipt);
                        break;
                }

                tabView.setOnClickListener(new TabClickListener(this, index));
                tabLayout.addView(tabView);
            }

            // The first tab is highlighted directly rather than through selectTab, which would
            // clear the draft that was just restored.
            tabLayout.getChildAt(currentTab).setBackgroundResource(R.drawable.background_tab_selected);
            ((TextView)tabLayout.getChildAt(currentTab)).setTextColor(ContextCompat.getColor(this, R.color.text));
        }

        // Shows the starting form; tab changes later replace it through selectTab.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragments[currentTab]);
        transaction.commit();

        findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Submission is handled entirely by the form on screen.
                fragments[currentTab].submit();
            }
        });

        AppApplication.trackScreen("Publish");
        AppApplication.trackEvent("Publish", "Start", Integer.toString(postType.getId()));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        fragments[currentTab].onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        CrashLogger.logMessage(Log.DEBUG, "NewPostActivity onResume");
        super.onResume();
    }

    /**
     * Flips the flag and returns its new value.
     */
    public boolean toggleResultFlag() {

        resultConfirmed = !resultConfirmed;
        return resultConfirmed;
    }

    @Override
    public void onPointsUpdated(Points pendingPoints, int activityResultCode) {

        // pendingPoints is put even when it is null.
        Intent data = new Intent();
        data.putExtra("pendingPoints", pendingPoints);

        // The result code tells the caller whether the flag was toggled
        setResult(resultConfirmed ? 346 : 345, data);
        finish();
    }
}
