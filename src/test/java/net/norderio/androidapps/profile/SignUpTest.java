/*
 * Drives the create-profile wizard from the logged-out tab through account and nick, knowledge,
 * avatar and suggested users to the welcome post step, which one test publishes and the other
 * skips. signUpToTheWelcomePost runs the shared steps and keeps the main screen's controller in a
 * field, so each test can deliver the wizard's final intent to the same main screen. The tests
 * poll the type of the current step fragment to tell when the wizard moved on, and check the
 * outcome in the test server's profiles and posts.
 */
package net.norderio.androidapps.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.ui.activities.CreateProfileActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.WebViewActivity;
import net.norderio.androidapps.ui.fragments.PostListFragment;
import net.norderio.androidapps.ui.fragments.ProfileFragment;
import net.norderio.androidapps.ui.fragments.profile.ProfileImageFragment;
import net.norderio.androidapps.ui.fragments.profile.ProfileKnowledgeFragment;
import net.norderio.androidapps.ui.fragments.profile.ProfileSuggestedFragment;
import net.norderio.androidapps.ui.fragments.profile.WelcomeSplashFragment;
import net.norderio.androidapps.ui.fragments.publish.PublishEventFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SignUpTest extends AreaTest {

    private static Fragment step(CreateProfileActivity wizard) {
        // Only the current step fills fragment_container, so the result changes as the wizard
        // advances.
        return wizard.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String error(View field) {
        // A null error is returned as null instead of calling toString on it.
        CharSequence error = ((TextInputLayout) field.findViewById(R.id.text_input)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Set by signUpToTheWelcomePost; both tests read it only after calling that helper.
     */
    private ActivityController<MainActivity> controller;

    /** From the logged-out tab through the steps before the welcome post, which is then shown. */
    private CreateProfileActivity signUpToTheWelcomePost() {
        // Written with commit before start() so the skip flag is in place when the main screen is
        // created.
        app.getSharedPreferences("install", 0).edit().putBoolean("omitCreateProfile", true).commit();
        controller = start();
        MainActivity main = controller.get();
        click(main.getRootView(), R.id.item4);
        click(shown(main).getView(), R.id.register_button);
        CreateProfileActivity wizard = Robolectric.buildActivity(CreateProfileActivity.class, started(main, CreateProfileActivity.class)).setup().get();
        idle();

        // Account, then a nick that is taken: the account exists, the nick field shows the server's error.
        View nick = step(wizard).getView();
        // The bottom bar names its buttons and the hints are not white on the light screen.
        assertEquals(wizard.getString(R.string.generic_omit), text(wizard.getRootView(), R.id.omit_button));
        assertEquals(wizard.getString(R.string.generic_next), text(wizard.getRootView(), R.id.next_button));
        TextInputLayout nickField = nick.findViewById(R.id.profile_nick).findViewById(R.id.text_input);
        assertEquals(wizard.getString(R.string.account_change_nick_hint), nickField.getHint().toString());
        // The default color of the hint color list is the unfocused hint color, compared with the
        // hint color resource.
        assertEquals(wizard.getColor(R.color.hint), nickField.getDefaultHintTextColor().getDefaultColor());
        // The terms, the privacy policy and the login show their words, and the terms open.
        assertTrue(nick.findViewById(R.id.terms_conditions_text).isShown());
        assertEquals(wizard.getString(R.string.generic_legal_conditions), text(nick, R.id.terms_conditions_text));
        assertEquals(wizard.getString(R.string.generic_privacy), text(nick, R.id.privacy_policy_text));
        ViewGroup login = nick.findViewById(R.id.login_layout);
        assertTrue(login.isShown());
        assertEquals(wizard.getString(R.string.session_login), ((TextView) login.getChildAt(0)).getText().toString());
        click(nick, R.id.terms_conditions_text);
        // The terms link starts the web view screen with section 0; the -1 default only tells a
        // missing extra apart from it.
        assertEquals(0, started(wizard, WebViewActivity.class).getIntExtra("section", -1));
        type(nick, R.id.profile_nick, "bruno");
        type(nick, R.id.profile_email, "lucia@example.com");
        type(nick, R.id.profile_password, "lucia123");
        // Naming this referrer is what later raises that user's referals to 1.
        type(nick, R.id.profile_referrer, "ana");
        click(wizard.getRootView(), R.id.next_button);
        waitUntil(() -> "Ese nick ya está en uso".equals(error(nick.findViewById(R.id.profile_nick))));
        // The taken nick is refused after the account was created, so the session is already
        // logged in while the nick field shows the error.
        assertTrue(UserSession.isLoggedIn());

        type(nick, R.id.profile_nick, "lucia");
        click(wizard.getRootView(), R.id.next_button);
        waitUntil(() -> step(wizard) instanceof ProfileKnowledgeFragment);
        // Retrying with a free nick moves the wizard on and updates the session nickname.
        assertEquals("lucia", UserSession.getNickname());

        // Knowledge: a level and a topic.
        View knowledge = step(wizard).getView();
        // Choosing level2 is what later shows up as experience 2 on the new profile; the topic is
        // picked by its position in the list.
        click(knowledge, R.id.level2_img);
        ((ViewGroup) knowledge.findViewById(R.id.topics_list_layout)).getChildAt(1).performClick();
        click(wizard.getRootView(), R.id.next_button);
        waitUntil(() -> step(wizard) instanceof ProfileImageFragment);

        // Avatar, uploaded when continuing.
        takePhoto(wizard, step(wizard).getView().findViewById(R.id.add_photo));
        click(wizard.getRootView(), R.id.next_button);
        waitUntil(() -> step(wizard) instanceof ProfileSuggestedFragment);

        // Suggested users: follow one.
        RecyclerView suggested = step(wizard).getView().findViewById(R.id.suggested_list);
        // More than one suggestion must be laid out before the first row's follow button is
        // tapped.
        waitUntil(() -> suggested.getChildCount() > 1);
        click(suggested.getChildAt(0), R.id.follow_button);
        // The follow counts once the new profile's following_count on the server reaches 1.
        waitUntil(() -> profileOf("lucia").optInt("following_count") == 1);

        click(wizard.getRootView(), R.id.next_button);
        waitUntil(() -> step(wizard) instanceof PublishEventFragment);
        return wizard;
    }

    @Test
    public void signUpThroughEveryStepToTheMainScreen() throws Exception {
        CreateProfileActivity wizard = signUpToTheWelcomePost();
        MainActivity main = controller.get();

        // The welcome post: the template picture beside the own-picture tile, then publish.
        TableRow templates = (TableRow) ((TableLayout) step(wizard).getView().findViewById(R.id.templates_table)).getChildAt(0);
        templates.getChildAt(1).performClick();
        // Tapping a template reveals the next button, and publishing waits for it.
        waitUntil(() -> wizard.findViewById(R.id.next_button).getVisibility() == View.VISIBLE);
        click(wizard.getRootView(), R.id.next_button);
        waitUntil(wizard::isFinishing);
        // The post is looked up on the server by the id the app kept for the published post, and
        // its type, template and single image are checked there.
        JSONObject post = server.store().postOf(AppApplication.getPublishedPost().getId());
        assertEquals(10, post.getInt("type"));
        assertEquals(7, post.getInt("template"));
        assertEquals(1, post.getJSONArray("images").length());
        Intent next = started(wizard, MainActivity.class);
        assertTrue(next.getBooleanExtra("refreshFragments", false));
        // Handing the intent to the running controller checks that the existing main screen
        // refreshes onto the timeline.
        controller.newIntent(next);
        idle();
        assertTrue(shown(main) instanceof PostListFragment);

        JSONObject lucia = profileOf("lucia");
        assertEquals("lucia@example.com", lucia.getString("mail"));
        // Experience 2 comes from tapping level2 in the knowledge step.
        assertEquals(2, lucia.getInt("experience"));
        assertNotNull(lucia.optJSONObject("image"));
        assertEquals(1, profileOf("ana").getInt("referals"));
    }

    @Test
    public void omittingTheWelcomePostShowsTheWelcomeTextThenTheProfile() throws Exception {
        CreateProfileActivity wizard = signUpToTheWelcomePost();
        click(wizard.getRootView(), R.id.omit_button);
        waitUntil(() -> step(wizard) instanceof WelcomeSplashFragment);
        WebView welcome = step(wizard).getView().findViewById(R.id.webview);
        // getLastLoadData stays null until the web view is given HTML, so the test waits before
        // checking that the text includes the new nick.
        waitUntil(() -> shadowOf(welcome).getLastLoadData() != null);
        assertTrue(shadowOf(welcome).getLastLoadData().data.contains("lucia"));
        click(wizard.getRootView(), R.id.next_button);
        controller.newIntent(started(wizard, MainActivity.class));
        idle();
        // Skipping the post leads to the profile tab rather than the timeline, and the new profile
        // has no posts.
        assertTrue(shown(controller.get()) instanceof ProfileFragment);
        assertEquals(0, profileOf("lucia").getInt("posts_count"));
    }
}
