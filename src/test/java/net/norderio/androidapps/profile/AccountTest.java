/*
 * Robolectric tests of the profile editor, the account screen and notification settings.
 * `AreaTest` stores a session in the preferences and launches through the splash screen. Each
 * account dialog is found by its fragment tag, filled in and accepted. The tests wait for the
 * reply dialog with `confirm` and then read the changed profile back from `profileOf`. The main
 * screen has to be started before each editor or settings screen, so that init has run. `started`
 * and `startedForResult` take intents off the shadow's queue, so their calls follow the order in
 * which the screens start activities.
 */
package net.norderio.androidapps.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.data.UserSession;
import net.norderio.androidapps.ui.activities.AccountActivity;
import net.norderio.androidapps.ui.activities.ChangeProfileActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.NotificationsSettingsActivity;
import net.norderio.androidapps.ui.fragments.ProfileFragment;

import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AccountTest extends AreaTest {

    /**
     * Looks inside the field's own layout for its inner `TextInputLayout`, and gives null when no
     * error is set so that tests can compare with `equals`.
     */
    private static String error(Activity activity, int fieldId) {
        CharSequence error = ((TextInputLayout) activity.findViewById(fieldId).findViewById(R.id.text_input)).getError();
        return error == null ? null : error.toString();
    }

    /** Opens the drawer's account entry of the main screen. */
    private AccountActivity openAccount() {
        return accountScreen().get();
    }

    /** The account screen opened from the drawer, with its controller for lifecycle steps. */
    private ActivityController<AccountActivity> accountScreen() {
        // Stores the session as "ana" with id 1 before the splash reads it.
        logIn("ana", 1);
        MainActivity main = start().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_account, 0);
        // Builds the account screen from the intent the drawer entry started, and keeps the
        // controller for lifecycle steps.
        return Robolectric.buildActivity(AccountActivity.class, started(main, AccountActivity.class)).setup();
    }

    /** Types into the account dialog with the tag and accepts it. */
    private static void submit(FragmentActivity activity, int row, String tag, String input, String repeat) {
        click(activity.findViewById(android.R.id.content), row);
        // The dialog's content is reached through the accept button's root view, which holds both
        // inputs.
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(R.id.buttonAccept).getRootView();
        type(dialog, R.id.input1, input);
        // Only the password dialog has a second input for the repeated entry.
        if (repeat != null) {
            type(dialog, R.id.input2, repeat);
        }
        click(dialog, R.id.buttonAccept);
    }

    @Test
    public void editProfileSavesWhatWasTypedAndShowsTheFieldTheServerRejects() {
        logIn("ana", 1);
        MainActivity main = start().get();
        // The bottom bar's fourth item opens the profile tab.
        click(main.getRootView(), R.id.item4);
        Fragment profile = shown(main);
        // The profile fragment nests the overview in a child container, so the outer fragment's
        // view is not enough.
        View overview = ((ProfileFragment) profile).getChildFragmentManager().findFragmentById(R.id.profile_fragment_container).getView();
        waitUntil(() -> text(overview, R.id.user_name).equals("@ana"));
        click(overview, R.id.edit_button);
        // Takes the editor's intent off both queues, so a later `started` does not pick it up
        // again.
        Intent intent = startedForResult(main);
        ChangeProfileActivity edit = Robolectric.buildActivity(ChangeProfileActivity.class, intent).setup().get();
        // Four topic rows mark the end of the editor's load.
        waitUntil(() -> ((ViewGroup) edit.findViewById(R.id.topics_list_layout)).getChildCount() == 4);
        assertEquals("https://example.com/ana", text(edit.findViewById(R.id.profile_url), R.id.edit_text));
        assertEquals("Tarta de manzana", ((TextView) edit.findViewById(R.id.extra_fields_layout).findViewWithTag("extra_0").findViewById(R.id.edit_text)).getText().toString());
        // The field made in code shows its hint in the readable colour, like the layout's fields.
        TextInputLayout extra = edit.findViewById(R.id.extra_fields_layout).findViewWithTag("extra_0").findViewById(R.id.text_input);
        // The extra field is built in code, so its hint colour is checked against the colour
        // resource.
        assertEquals(edit.getColor(R.color.hint), extra.getDefaultHintTextColor().getDefaultColor());

        // The city check of this form takes only an empty city.
        type(edit.getRootView(), R.id.profile_city, "");
        type(edit.getRootView(), R.id.profile_url, "miweb");
        // Picking the third level is saved as experience 3.
        click(edit.getRootView(), R.id.level3_img);
        click(edit.getRootView(), R.id.submit_button);
        // The server rejects "miweb", and its message lands on the URL field.
        waitUntil(() -> "Esa web no es válida".equals(error(edit, R.id.profile_url)));

        type(edit.getRootView(), R.id.profile_url, "miweb.es");
        type(edit.findViewById(R.id.extra_fields_layout).findViewWithTag("extra_1"), R.id.edit_text, "Vasca");
        click(edit.getRootView(), R.id.submit_button);
        confirm(app.getString(R.string.profile_changed));
        // 675 is the result code the editor sets; the same code is handed to the main screen
        // below.
        assertEquals(675, shadowOf(edit).getResultCode());
        assertEquals("http://miweb.es", profileOf("ana").optString("profile_website"));
        assertEquals(3, profileOf("ana").optInt("experience"));
        assertEquals("Vasca", profileOf("ana").optJSONArray("attributes").optJSONObject(1).optString("value"));

        shadowOf(main).receiveResult(intent, 675, null);
        // The result makes the profile overview reload and show the new website.
        waitUntil(() -> text(overview, R.id.extra_url).equals("http://miweb.es"));
    }

    @Test
    public void editProfileResumedAgainKeepsOneRowPerTopic() {
        logIn("ana", 1);
        start();
        ActivityController<ChangeProfileActivity> controller = Robolectric.buildActivity(ChangeProfileActivity.class,
                new Intent(app, ChangeProfileActivity.class)).setup();
        ViewGroup topics = controller.get().findViewById(R.id.topics_list_layout);
        // Waits for the progress dialog to close too, so the check below sees the one that the
        // resume opens.
        waitUntil(() -> topics.getChildCount() == 4 && !inProgress());
        controller.pause().resume();
        // Resuming starts a new load, shown by a progress dialog.
        assertTrue(inProgress());
        waitUntil(() -> !inProgress());
        // Still four rows after the reload; rows added on top of the old ones would give eight.
        assertEquals(4, topics.getChildCount());
    }

    @Test
    public void mailDialogShownBeforeTheScreenIsRecreatedStillSubmits() {
        ActivityController<AccountActivity> controller = accountScreen();
        click(controller.get().findViewById(android.R.id.content), R.id.change_email);
        // Recreates the screen while the mail dialog is open; the dialog must come back under the
        // same tag and still send to the new activity.
        controller.recreate();
        AccountActivity account = controller.get();
        View dialog = ((DialogFragment) account.getSupportFragmentManager().findFragmentByTag("input_email")).getDialog().findViewById(R.id.buttonAccept).getRootView();
        type(dialog, R.id.input1, "ana@cocina.es");
        click(dialog, R.id.buttonAccept);
        confirm(app.getString(R.string.account_success));
        assertEquals("ana@cocina.es", profileOf("ana").optString("mail"));
    }

    @Test
    public void accountChangesNickMailPasswordThenDeletesAndLogsOut() {
        AccountActivity account = openAccount();

        submit(account, R.id.change_email, "input_email", "bruno@example.com", null);
        // Another seed user already has this mail, so the server's error dialog shows before the
        // retry.
        confirm("Ese correo ya está registrado");
        submit(account, R.id.change_email, "input_email", "ana@cocina.es", null);
        confirm(app.getString(R.string.account_success));
        assertEquals("ana@cocina.es", profileOf("ana").optString("mail"));

        submit(account, R.id.change_password, "input_password", "nueva123", "nueva124");
        // Different repeated passwords produce the mismatch message and no change.
        confirm(app.getString(R.string.error_passwords_not_match));
        submit(account, R.id.change_password, "input_password", "nueva123", "nueva123");
        confirm(app.getString(R.string.account_success));

        submit(account, R.id.change_nick, "input_nick", "ana_chef", null);
        waitUntil(() -> shownDialog(app.getString(R.string.account_success)) != null);
        // After the nick change the profile is found under the new nick and keeps the mail set
        // earlier.
        assertEquals("ana@cocina.es", profileOf("ana_chef").optString("mail"));

        click(account.findViewById(android.R.id.content), R.id.delete_account);
        View delete = ((DialogFragment) account.getSupportFragmentManager().findFragmentByTag("delete_account")).getDialog().findViewById(R.id.buttonAccept);
        delete.performClick();
        // Formatting the message with "\n" as its first argument, then splitting on it, gives the
        // text before and after the spot where the date appears.
        String[] deleted = app.getString(R.string.account_delete_success, "\n", app.getString(R.string.app_name)).split("\n");
        // Between the two parts, the pattern accepts four, two and two digits joined by dashes,
        // followed by any text.
        String regex = Pattern.quote(deleted[0]) + "\\d{4}-\\d{2}-\\d{2}.*" + Pattern.quote(deleted[1]);
        waitUntil(() -> dialogMatching(regex) != null);
        // The session is already cleared while the dialog is showing.
        assertFalse(UserSession.isLoggedIn());
        dialogMatching(regex).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent main = started(account, MainActivity.class);
        // Closing the dialog returns to the main screen with `refreshFragments` set, and finishes
        // the account screen.
        assertTrue(main.getBooleanExtra("refreshFragments", false));
        assertTrue(account.isFinishing());
    }

    @Test
    public void notificationSettingsLoadAndEachSwitchSaves() {
        AccountActivity account = openAccount();
        click(account.findViewById(android.R.id.content), R.id.notifications_settings);
        NotificationsSettingsActivity settings = Robolectric.buildActivity(NotificationsSettingsActivity.class,
                started(account, NotificationsSettingsActivity.class)).setup().get();
        LinearLayout rows = settings.findViewById(R.id.push_layout);
        // Four rows mark the end of the settings load.
        waitUntil(() -> rows.getChildCount() == 4);
        assertEquals(View.GONE, settings.findViewById(R.id.loading_layout).getVisibility());

        for (int i = 0; i < rows.getChildCount(); i++) {
            SwitchCompat toggle = rows.getChildAt(i).findViewById(R.id.switch_notification);
            assertTrue(toggle.isChecked());
            toggle.performClick();
            // Each click saves at once; waiting out the progress dialog keeps the saves one after
            // another.
            waitUntil(() -> !inProgress());
        }
        settings.finish();
        // A new screen reads the settings again, so all four switches being off shows that each
        // change was stored.
        NotificationsSettingsActivity again = Robolectric.buildActivity(NotificationsSettingsActivity.class,
                new Intent(app, NotificationsSettingsActivity.class)).setup().get();
        LinearLayout reloaded = again.findViewById(R.id.push_layout);
        waitUntil(() -> reloaded.getChildCount() == 4);
        for (int i = 0; i < reloaded.getChildCount(); i++) {
            assertFalse(((SwitchCompat) reloaded.getChildAt(i).findViewById(R.id.switch_notification)).isChecked());
        }
    }
}
