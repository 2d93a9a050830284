package net.norderio.androidapps.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppTest;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.PhotoEditorActivity;
import net.norderio.androidapps.ui.activities.SplashActivity;
import net.norderio.androidapps.util.MediaFileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The app's start for this area's tests: the launcher's intent through the splash. */
abstract class AreaTest extends AppTest {
    protected final Context app = RuntimeEnvironment.getApplication();

    /** Stores the seed user's session as the app stores it after a login. */
    protected void logIn(String nick, int id) {
        app.getSharedPreferences("user", 0).edit().putString("nick", nick)
                .putString("token", server.store().tokenOf(nick)).putInt("id", id).commit();
    }

    /** The nick's profile as the stand-in server holds it. */
    protected static JSONObject profileOf(String nick) {
        try {
            return server.store().profileOf(nick);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The app's features without rankings, so the timeline's seventh row is this area's own. */
    protected static void withoutRankings() throws JSONException {
        server.store().setSetting("app_features", new JSONObject(
                "{\"chat\":1,\"points\":1,\"saved_posts\":1,\"rewards\":1,\"draws\":1,\"follow\":1,\"medals\":1}"));
    }

    /** Launches the app and follows the splash to the main screen. */
    protected ActivityController<MainActivity> start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(MainActivity.class, started(splash, MainActivity.class)).setup();
    }

    protected static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The activity that the screen started last, checked against the class it names. */
    protected static Intent started(Activity activity, Class<?> target) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(target.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Waits for the screen to start the given activity and returns its intent. */
    protected static Intent awaitStarted(Activity activity, Class<?> target) {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return started(activity, target);
    }

    /** The intent that the screen started for a result, taken off the list of started ones. */
    protected static Intent startedForResult(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivity();
        return intent;
    }

    protected static void type(View root, int fieldId, String text) {
        ((EditText) root.findViewById(fieldId).findViewById(R.id.edit_text)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /**
     * Picks a picture the way the app offers it: the camera writes a JPEG where the app asked,
     * then the app's photo editor saves it and its result goes back to the screen.
     */
    protected static void takePhoto(Activity host, View photo) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        photo.performClick();
        host.findViewById(R.id.camera_button).performClick();
        Intent cameraIntent = startedForResult(host);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = MediaFileHelper.getTempPickedFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        shadowOf(host).receiveResult(cameraIntent, Activity.RESULT_OK, null);
        Intent editorIntent = startedForResult(host);
        PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, editorIntent).setup().get();
        shadowOf(editor).clickMenuItem(R.id.save_action);
        shadowOf(host).receiveResult(editorIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
    }

    /** The dialog on screen with this message, or null. */
    protected static AlertDialog shownDialog(String message) {
        return dialogMatching(Pattern.quote(message));
    }

    /** Waits for the dialog with this message and taps its OK button. */
    protected static void confirm(String message) {
        waitUntil(() -> shownDialog(message) != null);
        shownDialog(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Whether a progress dialog is on screen. */
    protected static boolean inProgress() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** The shown alert dialog whose message matches the pattern, or null. */
    protected static AlertDialog dialogMatching(String regex) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).matches(regex)) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
