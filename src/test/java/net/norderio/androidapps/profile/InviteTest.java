/*
 * Checks two invite flows: sharing the invite link through the invite screen's buttons, and
 * inviting a device contact by mail from a timeline row. The share test registers one installed
 * package, opens the invite screen from the navigation menu and reads the intent each button
 * starts. The contacts test registers DeviceContacts under the contacts authority, grants the read
 * permission and follows the contact row until the invite reaches the test server's store.
 */
package net.norderio.androidapps.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.ui.activities.InviteFriendsActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.custom_views.ContactView;
import net.norderio.androidapps.ui.fragments.PostListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class InviteTest extends AreaTest {

    /**
     * Registers a package with Robolectric's package manager shadow so the app sees it as
     * installed; only the package name is set.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The app the screen started, through the system chooser when it offered one. */
    private static Intent shared(InviteFriendsActivity invite, int button) {
        click(invite.getRootView(), button);
        // getNextStartedActivity removes the intent from the shadow's queue, so each call reads
        // only what the latest click started.
        Intent intent = shadowOf(invite).getNextStartedActivity();
        // A chooser wraps the real target in EXTRA_INTENT; unwrapping it lets callers assert on
        // the target intent whether or not a chooser was used.
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    @Test
    public void shareChoicesCarryTheInviteLink() {
        // Installed before the main screen and the invite screen are built, so the invite screen's
        // button state reflects it.
        install("com.whatsapp");
        logIn("ana", 1);
        MainActivity main = start().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_invite, 0);
        // The invite screen is built from the intent the main screen started for the menu item, so
        // any extras it passed along are kept.
        InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class, started(main, InviteFriendsActivity.class)).setup().get();
        // The expected link is the share_link string formatted with the logged-in nick.
        String link = app.getString(R.string.share_link, "ana");

        // Only the second package was installed, so the messenger button is dimmed to 0.3 alpha
        // and the other stays at 1; the 0.01 delta absorbs float rounding.
        assertEquals(0.3f, invite.findViewById(R.id.invite_messenger).getAlpha(), 0.01);
        assertEquals(1f, invite.findViewById(R.id.invite_whatsapp).getAlpha(), 0.01);

        Intent whatsapp = shared(invite, R.id.invite_whatsapp);
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertTrue(whatsapp.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
        Intent mail = shared(invite, R.id.invite_email);
        // The mail choice targets the bare mailto: scheme and carries its text as a CharSequence,
        // so it is read with getCharSequenceExtra and checked with contains rather than endsWith.
        assertEquals("mailto:", mail.getDataString());
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(link));
        Intent others = shared(invite, R.id.invite_others);
        assertEquals(Intent.ACTION_SEND, others.getAction());
        assertTrue(others.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
    }

    @Test
    public void timelineInvitesDeviceContactsByMail() throws Exception {
        withoutRankings();
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        // Written with commit before start() so the stored value is in place when the main screen
        // is created.
        app.getSharedPreferences("install", 0).edit().putInt("launchesCount", 10).commit();
        logIn("ana", 1);
        MainActivity main = start().get();
        PostListFragment timeline = (PostListFragment) shown(main);
        RecyclerView posts = timeline.getView().findViewById(R.id.list);
        // The list must hold more than seven items before scrolling to position 7 can bring the
        // contacts row into layout.
        waitUntil(() -> posts.getAdapter().getItemCount() > 7);
        posts.scrollToPosition(7);
        waitUntil(() -> main.findViewById(R.id.contacts_layout) != null);

        // The row asks for the contacts; the system asks the user, who allows it.
        click(main.getRootView(), R.id.button);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The permission result is delivered by hand with this request code; the grant above makes
        // the permission check agree with the result.
        main.onRequestPermissionsResult(754, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        LinearLayout contacts = main.findViewById(R.id.contacts_layout);
        // Exactly one child, because only the contact with id 1 has a mail in DeviceContacts.
        waitUntil(() -> contacts.getChildCount() == 1);
        ContactView marta = (ContactView) contacts.getChildAt(0);
        assertEquals("marta@example.com", text(marta, R.id.mail));

        click(marta, R.id.invite_button);
        waitUntil(() -> marta.findViewById(R.id.success_layout).getVisibility() == View.VISIBLE);
        assertEquals("marta@example.com", server.store().invites().get(0).getString("mail"));
        // After a successful invite the contacts row is expected to leave the timeline, so its
        // layout can no longer be found.
        waitUntil(() -> main.findViewById(R.id.contacts_layout) == null);
    }
}
