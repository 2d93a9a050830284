/*
 * Drives a user's own post through Robolectric, starting each test from the FullPostActivity that
 * openPost builds for a post id. The first test follows the edit menu into EditPostActivity. It
 * checks that a blank title keeps the form open, then saves a new title and description and checks
 * both the store and the refreshed post screen. The second test installs an Instagram package and
 * shares through the dialog's Instagram button. It then compares the bytes behind the shared
 * content URI with the image the templating URL returns for the same post.
 */
package net.norderio.androidapps.publish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.melvero.recetasdecocina.R;

import java.io.InputStream;
import java.net.URL;

import net.norderio.androidapps.ui.activities.EditPostActivity;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.custom_views.CustomEditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** A post of one's own, from the full post: editing it and sharing its image for Instagram. */
public class EditPostActivityTest extends PublishTestBase {

    /**
     * Logs in as "ana" with storage before the screen is built. The share button only exists once
     * the post is shown, so waiting for it lets callers click views that would otherwise still be
     * null.
     */
    private FullPostActivity openPost(int postId) {
        logInWithStorage("ana");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullPostActivity.class).putExtra("postId", postId);
        FullPostActivity post = Robolectric.buildActivity(FullPostActivity.class, intent).setup().get();
        waitUntil(() -> post.findViewById(R.id.share_button) != null);
        return post;
    }

    @Test
    public void titleAndDescriptionAreEditedAndAnEmptyTitleIsRefused() throws Exception {
        FullPostActivity post = openPost(101);
        shadowOf(post).clickMenuItem(R.id.edit_post_action);
        // The edit screen is started for a result with request code 543. The same intent is handed
        // back through receiveResult at the end, so the post screen can refresh.
        ShadowActivity.IntentForResult edit = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(543, edit.requestCode);
        EditPostActivity activity = Robolectric.buildActivity(EditPostActivity.class, edit.intent).setup().get();
        CustomEditText title = activity.findViewById(R.id.title);
        CustomEditText description = activity.findViewById(R.id.description);
        assertEquals("Tarta de manzana", title.getText());

        // A title of only spaces counts as empty. After the click, draining the main looper runs
        // any posted work, so a deferred finish would be caught before asserting that the form
        // stayed open.
        title.setText("   ");
        activity.findViewById(R.id.submit_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        title.setText("Tarta de manzana reineta");
        description.setText("Con manzanas reinetas.");
        activity.findViewById(R.id.submit_button).performClick();
        // Saving ends with the activity finishing, so the test polls for that before reading post
        // 101 back from the store.
        waitUntil(activity::isFinishing);
        assertEquals("Tarta de manzana reineta", server.store().postOf(101).getString("title"));
        assertEquals("Con manzanas reinetas.", server.store().postOf(101).getString("description"));

        // Passes the edit screen's result code back with no data intent, then waits until the post
        // screen shows the new title.
        shadowOf(post).receiveResult(edit.intent, shadowOf(activity).getResultCode(), null);
        waitUntil(() -> findText(post.getWindow().getDecorView(), "Tarta de manzana reineta") != null);
    }

    @Test
    public void imageSharedForInstagramGoesToAShareIntent() throws Exception {
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        // The share intent is later expected to target this package name, so a package with that
        // name is installed in the shadow package manager first.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(instagram);
        FullPostActivity post = openPost(101);

        post.findViewById(R.id.share_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_instagram).performClick();
        waitUntil(() -> shadowOf(post).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(post).getNextStartedActivity();
        // The started intent is a chooser, and the actual ACTION_SEND intent travels inside it as
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.instagram.android", share.getPackage());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());

        byte[] sent;
        // Fetches the image for post 101 straight from the templating URL.
        try (InputStream in = new URL("https://localhost/templating/instagram?post_id=101").openStream()) {
            sent = in.readAllBytes();
        }
        // Reads the shared content URI back through the ContentResolver. An exact byte-array match
        // shows the file sent is that same image, not a re-encoded copy.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(image)) {
            assertArrayEquals(sent, in.readAllBytes());
        }
    }
}
