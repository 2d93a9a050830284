/*
 * Publishes each kind of post from the main screen's publish menu and checks both what is refused
 * and what is stored. open logs in, builds MainActivity, picks a type with publishMenu and builds
 * NewPostActivity from the started intent. It keeps the controller, the main activity and that
 * intent in fields that published and the later steps reuse. Tests fill the form with takePhoto,
 * type and category, and published then follows the medal dialog, the result code and the points
 * snackbar before returning the stored post. served, middle and near check that stored images
 * decode to the listed size and the expected colour.
 */
package net.norderio.androidapps.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.activities.NewPostActivity;
import net.norderio.androidapps.ui.custom_views.CustomEditText;
import net.norderio.androidapps.ui.fragments.publish.BasePostFragment;
import net.norderio.androidapps.util.MediaFileHelper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

public class NewPostActivityTest extends PublishTestBase {
    /**
     * Kept so a test can recreate the main screen and check which dialog fragments come back.
     */
    private ActivityController<MainActivity> mainScreen;
    private MainActivity main;
    /**
     * The intent that started the form. published hands it back to main with the form's result,
     * and the draft test replaces it with the intent of the resumed form.
     */
    private Intent started;

    /**
     * Must run before published, which reads main and started. Each call replaces both fields and
     * the controller.
     */
    private NewPostActivity open(String typeName) {
        logInWithStorage("carla");
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainScreen.get();
        started = publishMenu(main, typeName);
        return Robolectric.buildActivity(NewPostActivity.class, started).setup().get();
    }

    private static void type(Activity activity, int field, String text) {
        ((CustomEditText) activity.findViewById(field)).setText(text);
    }

    /**
     * A Spinner delivers its item-selected callback through a posted message, so idling the main
     * looper lets the chosen position reach the form before submit.
     */
    private static void category(Activity activity, int position) {
        ((Spinner) activity.findViewById(R.id.category)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The form shows the medal the answer gives, then closes; the main screen shows its points.
     * Returns the post as the stand-in keeps it.
     */
    private JSONObject published(NewPostActivity activity) throws Exception {
        // The medal dialog only exists once publishing has answered, so its fragment is polled by
        // tag before its title is read.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("apimessage_dialog") != null);
        Fragment medal = activity.getSupportFragmentManager().findFragmentByTag("apimessage_dialog");
        assertEquals("Primer plato", ((TextView) ((DialogFragment) medal).getDialog()
                .findViewById(R.id.medal_title)).getText().toString());
        // The form then finishes with result code 345. The published post's id comes from
        // AppApplication and is used afterwards to look the post up in the store.
        waitUntil(activity::isFinishing);
        assertEquals(345, shadowOf(activity).getResultCode());
        int postId = AppApplication.getPublishedPost().getId();

        // Forwards the form's code and result intent to main under the original intent. Idling
        // lets main show the points snackbar that is asserted next.
        shadowOf(main).receiveResult(started, 345, shadowOf(activity).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        TextView points = main.findViewById(R.id.checkpoint_snackbar_title);
        assertEquals("¡Has ganado 10 puntos!", points.getText().toString());
        return server.store().postOf(postId);
    }

    /** A picture the stand-in serves, which has the size it lists. */
    private static Bitmap served(JSONObject image) throws Exception {
        // Decodes the picture at the listed url and compares its pixel size with the listed width
        // and height. A wrongly resized or undecodable image fails here, since decodeStream
        // returns null for bad data.
        try (InputStream in = new URL(image.getString("url")).openStream()) {
            Bitmap picture = BitmapFactory.decodeStream(in);
            assertEquals(image.getInt("width"), picture.getWidth());
            assertEquals(image.getInt("height"), picture.getHeight());
            return picture;
        }
    }

    /**
     * The centre pixel, for example (200, 150) in a 400 by 300 picture.
     */
    private static int middle(Bitmap picture) {
        return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
    }

    /** Whether a colour is the one expected, within what JPEG changes. */
    private static boolean near(int expected, int actual) {
        // Each channel may differ by at most 31. With an expected red channel of 255, an actual
        // 230 passes (a gap of 25) and 220 fails (a gap of 35).
        return Math.abs(Color.red(expected) - Color.red(actual)) < 32 && Math.abs(Color.green(expected) - Color.green(actual)) < 32
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 32;
    }

    @Test
    public void slidePostWithTwoPhotosIsPublished() throws Exception {
        NewPostActivity activity = open("Fotos");
        LinearLayout photos = activity.findViewById(R.id.photos_layout);
        // Two different colours in the first two slots let each stored image be matched to its
        // slot by order.
        takePhoto(activity, photos.getChildAt(0), RED, null);
        takePhoto(activity, photos.getChildAt(1), Color.BLUE, null);
        type(activity, R.id.title, "Pan de pueblo");
        type(activity, R.id.description, "Recién hecho #pan");
        // Spinner position 5 is stored as category 5 in the post record.
        category(activity, 5);
        activity.findViewById(R.id.submit_button).performClick();

        JSONObject post = published(activity);
        assertEquals("Pan de pueblo", post.getString("title"));
        // Only the two filled slots are uploaded.
        assertEquals(2, post.getJSONArray("images").length());
        // Each slot keeps its own camera photo.
        assertTrue(near(RED, middle(served(post.getJSONArray("images").getJSONObject(0)))));
        assertTrue(near(Color.BLUE, middle(served(post.getJSONArray("images").getJSONObject(1)))));
        assertEquals(1, post.getInt("template"));
        assertEquals(5, post.getInt("category"));

        // The share dialog that follows keeps no post in its state, so a recreated one closes.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("share_dialog"));
        // recreate destroys main and builds it again. After idling, no fragment tagged
        // share_dialog may be restored.
        MainActivity recreated = mainScreen.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(recreated.getSupportFragmentManager().findFragmentByTag("share_dialog"));
    }

    @Test
    public void choicePostWithTwoSquarePhotosIsPublished() throws Exception {
        NewPostActivity activity = open("Encuesta");
        LinearLayout photos = activity.findViewById(R.id.photos_layout);
        takePhoto(activity, photos.getChildAt(0), RED, null);
        takePhoto(activity, photos.getChildAt(1), Color.BLUE, null);
        // Filling two slots adds a third, labelled "Opción 3", yet the stored post still holds
        // only the two photos.
        assertEquals(3, photos.getChildCount());
        assertEquals("Opción 3", ((TextView) photos.getChildAt(2).findViewById(R.id.textView)).getText().toString());
        type(activity, R.id.title, "¿Cuál prefieres?");
        type(activity, R.id.description, "Vota la mejor tarta");
        category(activity, 1);
        activity.findViewById(R.id.submit_button).performClick();

        JSONObject post = published(activity);
        // Choice posts are stored with template 3.
        assertEquals(3, post.getInt("template"));
        JSONArray images = post.getJSONArray("images");
        assertEquals(2, images.length());
        assertTrue(near(RED, middle(served(images.getJSONObject(0)))));
        assertTrue(near(Color.BLUE, middle(served(images.getJSONObject(1)))));
    }

    @Test
    public void videoPostIsPublishedAfterConfirmingMobileData() throws Exception {
        NewPostActivity activity = open("Vídeo");
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers an activity that resolves ACTION_VIDEO_CAPTURE, so the dialog's "Cámara"
        // option can start a capture for a result.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);

        activity.findViewById(R.id.center_button).performClick();
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Cámara").performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // EXTRA_DURATION_LIMIT is read in seconds, so the capture is limited to 180 seconds.
        assertEquals(180, capture.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        // No video is recorded. 4096 bytes are written to the temp picked file, and a duration of
        // 5000 ms is registered for that file's URI, so the form reads a five-second clip when the
        // capture result arrives.
        write(MediaFileHelper.getTempPickedFile(), new byte[4096]);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.fromFile(MediaFileHelper.getTempPickedFile())), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        type(activity, R.id.title, "Cómo batir claras");
        type(activity, R.id.description, "En un minuto");
        category(activity, 1);
        activity.findViewById(R.id.submit_button).performClick();
        // The first positive button confirms sending over mobile data. The test then waits for the
        // message that the video goes to review, and dismisses it before the usual medal flow.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Tu vídeo se ha enviado. Aparecerá publicado cuando se haya revisado.".equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();

        JSONObject post = published(activity);
        assertEquals(5, post.getInt("template"));
        assertEquals("Cómo batir claras", post.getString("title"));
        // The stored post keeps a video whose url ends in .mp4.
        assertTrue(post.getJSONObject("video").getString("url").endsWith(".mp4"));
    }

    @Test
    public void recipeWithIngredientsAndStepsIsPublished() throws Exception {
        NewPostActivity activity = open("Receta");
        takePhoto(activity, activity.findViewById(R.id.add_photo), RED, null);
        type(activity, R.id.title, "Tortilla de patatas");
        type(activity, R.id.people, "4");
        // The next button leads from the photo, title and people fields to the ingredients and
        // steps.
        activity.findViewById(R.id.next_button).performClick();
        // The form already holds at least two ingredient fields and two step rows, and the test
        // fills them in place.
        LinearLayout ingredients = activity.findViewById(R.id.ingredients);
        ((EditText) ingredients.getChildAt(0)).setText("4 huevos");
        ((EditText) ingredients.getChildAt(1)).setText("3 patatas");
        LinearLayout steps = activity.findViewById(R.id.steps);
        ((EditText) steps.getChildAt(0).findViewById(R.id.step_description))
                .setText("Pela y corta las patatas en láminas finas y fríelas a fuego lento.");
        ((EditText) steps.getChildAt(1).findViewById(R.id.step_description))
                .setText("Bate los huevos, mezcla con las patatas y cuaja la tortilla por los dos lados.");
        activity.findViewById(R.id.submit_button).performClick();

        JSONObject post = published(activity);
        assertEquals(6, post.getInt("template"));
        assertEquals(2, post.getJSONArray("ingredients").length());
        // Steps are stored under "parts", one per filled step.
        assertEquals(2, post.getJSONArray("parts").length());
        assertEquals(1, post.getJSONArray("images").length());
    }

    @Test
    public void templatePictureIsMadeFromTheOwnPhotoAndPublished() throws Exception {
        NewPostActivity activity = open("Plato");
        // For this type the submit button stays hidden until the last part.
        assertEquals(View.GONE, activity.findViewById(R.id.submit_button).getVisibility());
        takePhoto(activity, activity.findViewById(R.id.add_photo), RED, null);
        type(activity, R.id.title, "Mi cena");
        type(activity, R.id.description, "Con la plantilla del día");
        activity.findViewById(R.id.part1_next_button).performClick();

        TableLayout grid = activity.findViewById(R.id.templates_table);
        // The template grid fills later, so the test waits for its first row.
        waitUntil(() -> grid.getChildCount() > 0);
        // Three templates are spread over two table rows, and the first one in the second row is
        // chosen.
        assertEquals(3, ((TableRow) grid.getChildAt(0)).getChildCount() + ((TableRow) grid.getChildAt(1)).getChildCount());
        ((TableRow) grid.getChildAt(1)).getChildAt(0).performClick();
        waitUntil(() -> activity.findViewById(R.id.part3).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.submit_button).performClick();

        JSONObject post = published(activity);
        // This type is stored as template 7 with type 2.
        assertEquals(7, post.getInt("template"));
        assertEquals(2, post.getInt("type"));
        assertEquals(1, post.getJSONArray("images").length());
        // The template's picture: the red photo on the template's colour.
        Bitmap picture = served(post.getJSONArray("images").getJSONObject(0));
        // The centre stays near red, while the corner pixel at (2, 2) shows something other than
        // the photo's red.
        assertTrue(near(RED, middle(picture)));
        assertFalse(near(RED, picture.getPixel(2, 2)));
    }

    @Test
    public void choiceWithOnePhotoOrNoTitleIsRefused() throws Exception {
        NewPostActivity activity = open("Encuesta");
        LinearLayout photos = activity.findViewById(R.id.photos_layout);
        takePhoto(activity, photos.getChildAt(0), RED, null);
        type(activity, R.id.title, "Una sola foto");
        type(activity, R.id.description, "No basta");
        category(activity, 1);
        // With one photo the choice form refuses, showing an alert that asks for at least 2
        // images.
        activity.findViewById(R.id.submit_button).performClick();
        assertEquals("Añade al menos 2 imágenes",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A second photo satisfies the image count, but a title of spaces is then refused inline,
        // through the TextInputLayout error rather than an alert.
        takePhoto(activity, photos.getChildAt(1), RED, null);
        type(activity, R.id.title, "  ");
        activity.findViewById(R.id.submit_button).performClick();
        assertEquals("Escribe un título", String.valueOf(((TextInputLayout)
                activity.findViewById(R.id.title).findViewById(R.id.text_input)).getError()));
        // Neither attempt published anything.
        assertNull(AppApplication.getPublishedPost());
    }

    @Test
    public void recipeWithTooFewIngredientsOrShortStepsIsRefused() throws Exception {
        NewPostActivity activity = open("Receta");
        takePhoto(activity, activity.findViewById(R.id.add_photo), RED, null);
        type(activity, R.id.title, "Huevo frito");
        activity.findViewById(R.id.next_button).performClick();
        LinearLayout ingredients = activity.findViewById(R.id.ingredients);
        ((EditText) ingredients.getChildAt(0)).setText("1 huevo");
        ((EditText) ingredients.getChildAt(1)).setText("ab");
        // "ab" is refused as too short, and the message counts ingredients from 1, so it names
        // ingredient 2.
        activity.findViewById(R.id.submit_button).performClick();
        assertEquals("El ingrediente 2 es demasiado corto",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((EditText) ingredients.getChildAt(1)).setText("");
        // An emptied field is not counted, so only one ingredient remains and the two-ingredient
        // minimum is the reason given.
        activity.findViewById(R.id.submit_button).performClick();
        assertEquals("Añade al menos 2 ingredientes",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((EditText) ingredients.getChildAt(1)).setText("aceite");
        ((EditText) ((LinearLayout) activity.findViewById(R.id.steps)).getChildAt(0)
                .findViewById(R.id.step_description)).setText("Fríe el huevo.");
        // With two valid ingredients, the short first step "Fríe el huevo." is refused next.
        activity.findViewById(R.id.submit_button).performClick();
        assertEquals("Explica los pasos con más detalle",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(AppApplication.getPublishedPost());
    }

    @Test
    public void photoSharedFromAnotherAppOpensTheFormWithIt() throws Exception {
        logInWithStorage("carla");
        File shared = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.jpg");
        // A 400 by 300 red JPEG in the cache directory plays the picture that another app shares
        // into MainActivity with ACTION_SEND.
        write(shared, jpeg(400, 300, RED));
        Intent send = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        // The type dialog still takes the choice once the screen is recreated.
        main = Robolectric.buildActivity(MainActivity.class, send).setup().recreate().get();

        // Main is recreated right after setup, so the "post_photo" dialog found here is the
        // restored one, and accepting it must still start the form.
        DialogFragment chooser = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("post_photo");
        chooser.getDialog().findViewById(R.id.buttonAccept).performClick();
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        NewPostActivity activity = Robolectric.buildActivity(NewPostActivity.class, started).setup().get();
        // The shared photo opens the "Fotos" form.
        assertEquals("Fotos", ((TextView) activity.findViewById(R.id.toolbar_text)).getText().toString());
        editPhoto(activity, null);

        BasePostFragment form = (BasePostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The draft holds exactly the shared file's URI, and photos_layout shows two slots for
        // that one photo.
        assertEquals(Collections.singletonList(Uri.fromFile(shared)), form.getDraft().getImageUris());
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.photos_layout)).getChildCount());
    }

    @Test
    public void leavingAnUnsentFormKeepsTheDraftThatThePublishMenuResumes() throws Exception {
        NewPostActivity activity = open("Fotos");
        takePhoto(activity, ((LinearLayout) activity.findViewById(R.id.photos_layout)).getChildAt(0), RED, null);
        type(activity, R.id.title, "Para luego");
        // Going back from a form with content asks whether to leave and keep it as a draft.
        // Confirming finishes the form.
        activity.onBackPressed();
        assertEquals("¿Quieres salir? Tu publicación se guardará como borrador.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // Choosing the same type again offers to continue the draft. Accepting starts the form
        // with draftTemplate 1, the template number that Fotos posts are stored with.
        tapPublishItem(main, "Fotos");
        assertEquals("Tienes un borrador sin publicar. ¿Quieres continuarlo?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(1, started.getIntExtra("draftTemplate", -1));
        NewPostActivity resumed = Robolectric.buildActivity(NewPostActivity.class, started).setup().get();
        // The resumed form restores the typed title and the one photo.
        assertEquals("Para luego", ((CustomEditText) resumed.findViewById(R.id.title)).getText());
        BasePostFragment form = (BasePostFragment) resumed.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(1, form.getDraft().getImageCount());
    }
}
