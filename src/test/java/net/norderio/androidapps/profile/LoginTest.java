/*
 * Covers the login paths: mail and password from the logged-out tab, from the login dialog a
 * follow tap opens, form and server errors, and Google and Facebook sign-in. Tests mark the
 * create-profile wizard as skipped so the main screen starts logged out, then follow the intents
 * each screen starts. When login starts a new main screen, the test hands that intent to the
 * running controller with newIntent and checks the session and the shown fragment.
 */
package net.norderio.androidapps.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.textfield.TextInputLayout;
import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.ui.activities.CreateProfileActivity;
import net.norderio.androidapps.ui.activities.LoginActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.UserActivity;
import net.norderio.androidapps.ui.fragments.NotLoggedInFragment;
import net.norderio.androidapps.ui.fragments.NotificationsFragment;
import net.norderio.androidapps.ui.fragments.ProfileFragment;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LoginTest extends AreaTest {

    /** The user who skipped the wizard lands on the main screen logged out. */
    private ActivityController<MainActivity> startLoggedOut() {
        // Written with commit before start() so the skip flag is in place when the main screen is
        // created.
        app.getSharedPreferences("install", 0).edit().putBoolean("omitCreateProfile", true).commit();
        return start();
    }

    /** Types the mail and password on the login screen and taps the button. */
    private LoginActivity logInWith(Intent intent, String mail, String password) {
        // Each call builds a new login activity from the given intent, so repeated attempts in one
        // test never share typed field state.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        type(login.getRootView(), R.id.email, mail);
        type(login.getRootView(), R.id.password, password);
        click(login.getRootView(), R.id.email_sign_in_button);
        return login;
    }

    @Test
    public void emailLoginFromTheLoggedOutTab() {
        ActivityController<MainActivity> controller = startLoggedOut();
        MainActivity main = controller.get();
        click(main.getRootView(), R.id.item4);
        assertTrue(shown(main) instanceof NotLoggedInFragment);

        click(shown(main).getView(), R.id.login_button);
        LoginActivity login = logInWith(started(main, LoginActivity.class), "ana@example.com", "ana12345");
        Intent next = awaitStarted(login, MainActivity.class);
        // The login screen finishes itself once it has started the main screen.
        assertTrue(login.isFinishing());

        // Delivering the intent to the running controller rather than building a new activity
        // checks that the open main screen switches to the notifications tab.
        controller.newIntent(next);
        idle();
        assertTrue(UserSession.isLoggedIn());
        assertEquals("ana", UserSession.getNickname());
        assertTrue(shown(main) instanceof NotificationsFragment);
    }

    @Test
    public void emailLoginFromTheLoginDialog() {
        ActivityController<MainActivity> controller = startLoggedOut();
        // A profile is opened while logged out, so the follow tap has to route through a login
        // first.
        UserActivity user = Robolectric.buildActivity(UserActivity.class, new Intent(app, UserActivity.class).putExtra("nick", "bruno")).setup().get();
        ProfileFragment profile = (ProfileFragment) user.getSupportFragmentManager().findFragmentById(R.id.user_fragment);
        View overview = profile.getChildFragmentManager().findFragmentById(R.id.profile_fragment_container).getView();
        waitUntil(() -> text(overview, R.id.user_name).equals("@bruno"));

        click(overview, R.id.follow_button);
        // The dialog is found by its fragment tag, and its login button lives in the dialog
        // window, not in the activity's view tree.
        DialogFragment dialog = (DialogFragment) user.getSupportFragmentManager().findFragmentByTag("login_dialog");
        dialog.getDialog().findViewById(R.id.login_button).performClick();
        LoginActivity login = logInWith(started(user, LoginActivity.class), "bruno", "bruno123");
        Intent next = awaitStarted(login, MainActivity.class);

        controller.newIntent(next);
        idle();
        assertEquals("bruno", UserSession.getNickname());
        assertTrue(shown(controller.get()) instanceof NotificationsFragment);
    }

    @Test
    public void formErrorsServerErrorAndALoginWithMedalsOff() throws Exception {
        // The features setting is stored before the main screen starts; it holds only the follow
        // flag, and the later successful login runs under it.
        server.store().setSetting("app_features", new JSONObject("{\"follow\":1}"));
        startLoggedOut();
        // The same intent is reused for all three attempts below.
        Intent intent = new Intent(app, LoginActivity.class);

        LoginActivity login = logInWith(intent, "ana@example.com", "abc");
        // A three-character password is refused by the form, so the error appears on the password
        // field's TextInputLayout.
        assertEquals(app.getString(R.string.error_invalid_password), error(login, R.id.password));

        login = logInWith(intent, "ana@example.com", "wrong-one");
        // A well-formed but wrong password brings up the error dialog; the session stays logged
        // out and no activity is started.
        waitUntil(() -> shownDialog("Usuario o contraseña incorrectos") != null);
        assertFalse(UserSession.isLoggedIn());
        assertNull(shadowOf(login).getNextStartedActivity());

        // Without medals the points go straight on, and the main screen starts once.
        login = logInWith(intent, "ana@example.com", "ana12345");
        awaitStarted(login, MainActivity.class);
        idle();
        // After idling, nothing more is queued, so the main screen was started exactly once.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void googleLoginWithTheAccountGoogleHandsBack() throws Exception {
        MainActivity main = startLoggedOut().get();
        click(main.getRootView(), R.id.item4);
        click(shown(main).getView(), R.id.google_login_button);
        // The sign-in intent is kept so the result below can be delivered against it.
        Intent signIn = startedForResult(main);

        // The account as Google's sign-in activity hands it back, built from the library's own JSON form.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"g-2002\",\"email\":\"bruno@example.com\","
                + "\"displayName\":\"Bruno\",\"expirationTime\":\"4102444800\",\"obfuscatedIdentifier\":\"g-2002\",\"grantedScopes\":[\"email\"]}");
        // receiveResult finds the request code the activity used for this intent and calls
        // onActivityResult with it, as if the sign-in activity had returned.
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        Intent next = awaitStarted(main, MainActivity.class);

        // The new main-screen intent asks for a fragment refresh, and the session holds the token
        // the test server issued for that user.
        assertTrue(next.getBooleanExtra("refreshFragments", false));
        assertEquals("bruno", UserSession.getNickname());
        assertEquals(server.store().tokenOf("bruno"), UserSession.getToken());
    }

    @Test
    public void facebookLoginOfANewUserOpensTheWizard() throws Exception {
        MainActivity main = startLoggedOut().get();
        click(main.getRootView(), R.id.item4);
        click(shown(main).getView(), R.id.facebook_login_button);
        Intent facebook = startedForResult(main);

        // What Facebook's login activity hands back: a token result for the request it was given.
        Parcelable request = facebook.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fb-token", FacebookSdk.getApplicationId(), "fb-5005",
                Arrays.asList("email", "public_profile"), null, null, null, null, null, null);
        // The SDK's token result factory is looked up by name and made accessible through
        // reflection; it is static, hence the null receiver in the invoke call.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token));
        shadowOf(main).receiveResult(facebook, Activity.RESULT_OK, data);

        // A Facebook account with no nick on the server logs in with an empty nickname and opens
        // the create-profile wizard.
        awaitStarted(main, CreateProfileActivity.class);
        assertTrue(UserSession.isLoggedIn());
        assertEquals("", UserSession.getNickname());
    }

    private static String error(Activity activity, int fieldId) {
        // The field id names a wrapper view whose text_input child is the TextInputLayout holding
        // the error; a null error is returned as null instead of calling toString on it.
        CharSequence error = ((TextInputLayout) activity.findViewById(fieldId).findViewById(R.id.text_input)).getError();
        return error == null ? null : error.toString();
    }
}
