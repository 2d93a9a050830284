package net.norderio.androidapps.publish;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.melvero.recetasdecocina.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.Consumer;

import net.norderio.androidapps.AppTest;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.PhotoEditorActivity;
import net.norderio.androidapps.util.MediaFileHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Logs a seed user in, opens the main screen and hands in pictures as the camera would. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PublishTestBase extends AppTest {
    /** The first view in the tree that shows this text, or null. */
    protected static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The session and init, and the storage permission that picking pictures needs. */
    protected void logInWithStorage(String nick) {
        logInAndInit(nick);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    protected MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the publish menu's item for a post type; returns the intent the main screen starts. */
    protected Intent publishMenu(MainActivity main, String typeName) {
        tapPublishItem(main, typeName);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(659, started.requestCode);
        return started.intent;
    }

    protected static void tapPublishItem(MainActivity main, String typeName) {
        FloatingActionMenu menu = main.findViewById(R.id.new_post_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof FloatingActionButton
                    && typeName.equals(((FloatingActionButton) child).getLabelText())) {
                child.performClick();
                break;
            }
        }
    }

    /** A picture of one colour, encoded as a JPEG. */
    protected static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    protected static void write(File file, byte[] data) {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Taps a photo slot, chooses the camera, lets the camera write a picture, then runs the photo
     * editor (edits, then save) and hands its result back to the form's screen.
     */
    protected void takePhoto(Activity host, View slot, int color, Consumer<PhotoEditorActivity> edits) {
        takePhoto(host, slot, jpeg(400, 400, color), edits);
    }

    protected void takePhoto(Activity host, View slot, byte[] picture, Consumer<PhotoEditorActivity> edits) {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        slot.performClick();
        host.findViewById(R.id.camera_button).performClick();
        ShadowActivity.IntentForResult cameraIntent = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(200, cameraIntent.requestCode);
        write(MediaFileHelper.getTempPickedFile(), picture);
        shadowOf(host).receiveResult(cameraIntent.intent, Activity.RESULT_OK, null);
        editPhoto(host, edits);
    }

    /** Runs the photo editor the screen has started (edits, then save) and hands its result back. */
    protected void editPhoto(Activity host, Consumer<PhotoEditorActivity> edits) {
        ShadowActivity.IntentForResult editorIntent = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(125, editorIntent.requestCode);
        PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, editorIntent.intent)
                .setup().get();
        if (edits != null) {
            edits.accept(editor);
        }
        shadowOf(editor).clickMenuItem(R.id.save_action);
        shadowOf(host).receiveResult(editorIntent.intent, shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());
    }

    protected static final int RED = Color.RED;
}
