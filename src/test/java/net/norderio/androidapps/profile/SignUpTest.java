package net.norderio.androidapps.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.ui.activities.CreateProfileActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.fragments.ProfileFragment;
import net.norderio.androidapps.ui.fragments.profile.ProfileImageFragment;
import net.norderio.androidapps.ui.fragments.profile.ProfileKnowledgeFragment;
import net.norderio.androidapps.ui.fragments.profile.ProfileSuggestedFragment;
import net.norderio.androidapps.ui.fragments.profile.WelcomeSplashFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SignUpTest extends AreaTest {

    private static Fragment step(CreateProfileActivity wizard) {
        return wizard.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String error(View field) {
        CharSequence error = ((TextInputLayout) field.findViewById(R.id.text_input)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void signUpThroughEveryStepToTheMainScreen() throws Exception {
        app.getSharedPreferences("install", 0).edit().putBoolean("omitCreateProfile", true).commit();
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        click(main.getRootView(), R.id.item4);
        click(shown(main).getView(), R.id.register_button);
        CreateProfileActivity wizard = Robolectric.buildActivity(CreateProfileActivity.class, started(main, CreateProfileActivity.class)).setup().get();
        idle();

        // Account, then a nick that is taken: the account exists, the nick field shows the server's error.
        View nick = step(wizard).getView();
        type(nick, R.id.profile_nick, "bruno");
        type(nick, R.id.profile_email, "lucia@example.com");
        type(nick, R.id.profile_password, "lucia123");
        type(nick, R.id.profile_referrer, "ana");
        click(wizard.getRootView(), R.id.next_button);
        waitUntil(() -> "Ese nick ya está en uso".equals(error(nick.findViewById(R.id.profile_nick))));
        assertTrue(UserSession.isLoggedIn());

        type(nick, R.id.profile_nick, "lucia");
        click(wizard.getRootView(), R.id.next_button);
        waitUntil(() -> step(wizard) instanceof ProfileKnowledgeFragment);
        assertEquals("lucia", UserSession.getNickname());

        // Knowledge: a level and a topic.
        View knowledge = step(wizard).getView();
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
        waitUntil(() -> suggested.getChildCount() > 1);
        click(suggested.getChildAt(0), R.id.follow_button);
        waitUntil(() -> profileOf("lucia").optInt("following_count") == 1);

        // No welcome post templates here: the welcome text follows, then the main screen.
        click(wizard.getRootView(), R.id.next_button);
        waitUntil(() -> step(wizard) instanceof WelcomeSplashFragment);
        WebView welcome = step(wizard).getView().findViewById(R.id.webview);
        waitUntil(() -> shadowOf(welcome).getLastLoadData() != null);
        assertTrue(shadowOf(welcome).getLastLoadData().data.contains("lucia"));
        click(wizard.getRootView(), R.id.next_button);
        Intent next = started(wizard, MainActivity.class);
        assertTrue(next.getBooleanExtra("refreshFragments", false));
        assertTrue(wizard.isFinishing());
        controller.newIntent(next);
        idle();
        assertTrue(shown(main) instanceof ProfileFragment);

        JSONObject lucia = profileOf("lucia");
        assertEquals("lucia@example.com", lucia.getString("mail"));
        assertEquals(2, lucia.getInt("experience"));
        assertNotNull(lucia.optJSONObject("image"));
        assertEquals(1, profileOf("ana").getInt("referals"));
    }
}
