/*
 * Exercises the photo editor from the Fotos form. Each test builds NewPostActivity from the
 * publish menu and hands takePhoto a picture plus a callback that works the PhotoEditorActivity,
 * then decodes the file kept in the form's draft. The helpers idle, shown, blackAndWhite, touch
 * and crop are the steps those callbacks chain; crop answers uCrop's request by running
 * UCropActivity and feeding its result back to the editor. The first test stacks crop, rotation,
 * mirroring, a filter, a brush stroke, text and a sticker, then checks the saved shape and
 * colours. The second buys a locked sticker pack with points, and the third checks that a filter
 * alone is kept.
 */
package net.norderio.androidapps.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import net.norderio.androidapps.ui.activities.NewPostActivity;
import net.norderio.androidapps.ui.activities.PhotoEditorActivity;
import net.norderio.androidapps.ui.fragments.publish.BasePostFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class PhotoEditorActivityTest extends PublishTestBase {

    private static void idle() {
        // Advances the main looper's clock by 200 ms, which also runs tasks delayed within that
        // window, not only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
    }

    private static Bitmap shown(PhotoEditorActivity editor) {
        // Expects a BitmapDrawable in image_view. Any other drawable type makes the cast throw.
        return ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.image_view)).getDrawable()).getBitmap();
    }

    /** Applies the black and white filter and waits for it to show. */
    private static void blackAndWhite(PhotoEditorActivity editor) {
        Bitmap before = shown(editor);
        editor.findViewById(R.id.filters_button).performClick();
        editor.findViewById(R.id.filter2).performClick();
        // The comparison is by reference: the wait ends once image_view holds a different Bitmap
        // object from the one before the filter was chosen.
        waitUntil(() -> shown(editor) != before);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both the down time and the event time are the current uptime, with meta state 0. A
        // gesture is three such calls: DOWN, MOVE and UP.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** uCrop's screen opens with the picture, crops it to its output and answers with its size. */
    private static void crop(PhotoEditorActivity editor) {
        // The crop request must be the next activity started for a result, and it must carry
        // uCrop's REQUEST_CROP code.
        ShadowActivity.IntentForResult crop = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        UCropActivity screen = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().visible().get();
        // Waits until uCrop's crop view holds a drawable before its crop menu item is clicked.
        waitUntil(() -> ((ImageView) screen.findViewById(com.yalantis.ucrop.R.id.image_view_crop)).getDrawable() != null);
        shadowOf(screen).clickMenuItem(com.yalantis.ucrop.R.id.menu_crop);
        waitUntil(screen::isFinishing);
        // The crop screen's result code and intent are delivered to the editor under uCrop's
        // request intent.
        shadowOf(editor).receiveResult(crop.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** A landscape photo, red on its left half and blue on its right half, as a JPEG. */
    private static byte[] redAndBlue() {
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        Canvas right = new Canvas(photo);
        // The clip limits drawColor to x from 200 to 400, so the left half stays red. JPEG quality
        // 95 keeps the two halves distinct.
        right.clipRect(200, 0, 400, 300);
        right.drawColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    @Test
    public void editsChangeThePictureThatGoesBackToTheForm() throws Exception {
        logInWithStorage("ana");
        NewPostActivity form = Robolectric.buildActivity(NewPostActivity.class, publishMenu(startMain(), "Fotos"))
                .setup().get();
        // Here takePhoto receives raw JPEG bytes rather than a colour, and the lambda works the
        // editor that opens on them.
        takePhoto(form, ((LinearLayout) form.findViewById(R.id.photos_layout)).getChildAt(0), redAndBlue(), editor -> {
            idle();
            editor.findViewById(R.id.transform_button).performClick();
            editor.findViewById(R.id.crop).performClick();
            crop(editor);
            // Rotation and the horizontal mirror are applied after the crop result arrives, and
            // done closes the transform tools.
            editor.findViewById(R.id.rotate_right).performClick();
            editor.findViewById(R.id.mirror_h).performClick();
            shadowOf(editor).clickMenuItem(R.id.done_action);

            blackAndWhite(editor);
            shadowOf(editor).clickMenuItem(R.id.done_action);

            editor.findViewById(R.id.brush_button).performClick();
            View brush = editor.findViewById(R.id.brush_view);
            // A stroke along y = 2 from x = 2 to x = 120, near the top edge. The later check at
            // (30, 2) lies on this line.
            touch(brush, MotionEvent.ACTION_DOWN, 2, 2);
            touch(brush, MotionEvent.ACTION_MOVE, 60, 2);
            touch(brush, MotionEvent.ACTION_UP, 120, 2);
            shadowOf(editor).clickMenuItem(R.id.done_action);

            editor.findViewById(R.id.text_button).performClick();
            ((EditText) editor.findViewById(R.id.text_input)).setText("¡Rica!");
            editor.findViewById(R.id.text_draw_button).performClick();
            shadowOf(editor).clickMenuItem(R.id.done_action);

            editor.findViewById(R.id.stickers_button).performClick();
            RecyclerView grid = editor.findViewById(R.id.sticker_picker);
            idle();
            // The sticker grid offers two stickers, and the first one is placed.
            assertEquals(2, grid.getAdapter().getItemCount());
            grid.getChildAt(0).performClick();
            idle();
        });

        BasePostFragment slide = (BasePostFragment) form.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        Uri picture = slide.getDraft().getImageUris().get(0);
        // The draft's picture file is named starting with "cam".
        assertTrue(picture.getLastPathSegment().startsWith("cam"));
        Bitmap saved = BitmapFactory.decodeFile(picture.getPath());
        // Turned right, the photo stands 3:4 with its red half on top; flipped, the blue half is on
        // top. The black and white filter made both grey, blue the darker; the brush drew along the top.
        assertEquals(saved.getWidth() * 4 / 3f, saved.getHeight(), 2);
        // Samples at x = 5, a quarter and three quarters of the way down.
        int top = saved.getPixel(5, saved.getHeight() / 4);
        int bottom = saved.getPixel(5, saved.getHeight() * 3 / 4);
        // Red and blue within 8 of each other means grey. The top being darker by more than 24 in
        // red shows that the blue half ended up on top.
        assertEquals(Color.red(top), Color.blue(top), 8);
        assertEquals(Color.red(bottom), Color.blue(bottom), 8);
        assertTrue(Color.red(top) + 24 < Color.red(bottom));
        // The brush stroke makes (30, 2) differ from the plain top sample.
        assertNotEquals(saved.getPixel(30, 2), top);
    }

    @Test
    public void stickerPacksLoadAndALockedPackIsBoughtWithPoints() throws Exception {
        logInWithStorage("ana");
        // Points are read before the editor opens, so the purchase's cost can be measured
        // afterwards.
        int points = server.store().profileOf("ana").getInt("points");
        NewPostActivity form = Robolectric.buildActivity(NewPostActivity.class, publishMenu(startMain(), "Fotos"))
                .setup().get();
        takePhoto(form, ((LinearLayout) form.findViewById(R.id.photos_layout)).getChildAt(0), Color.RED, editor -> {
            // All three sticker pack pages load before the stickers button is pressed.
            waitUntil(() -> ((LinearLayout) editor.findViewById(R.id.stickers_pages)).getChildCount() == 3);
            editor.findViewById(R.id.stickers_button).performClick();
            LinearLayout pages = editor.findViewById(R.id.stickers_pages);
            // The owned pack comes first; the locked ones show a lock over their thumbnail.
            assertEquals(1, ((FrameLayout) pages.getChildAt(0)).getChildCount());
            assertEquals(2, ((FrameLayout) pages.getChildAt(1)).getChildCount());
            pages.getChildAt(1).performClick();
            idle();
            DialogFragment unlock = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("unlock_stickers");
            assertEquals(View.VISIBLE, unlock.getDialog().findViewById(R.id.buy).getVisibility());
            unlock.getDialog().findViewById(R.id.buy).performClick();
            // Buying dismisses the "unlock_stickers" dialog, which is polled until its fragment is
            // gone.
            waitUntil(() -> editor.getSupportFragmentManager().findFragmentByTag("unlock_stickers") == null);
            // The bought pack's page drops to one child, meaning its lock is gone.
            assertEquals(1, ((FrameLayout) editor.<LinearLayout>findViewById(R.id.stickers_pages)
                    .getChildAt(1)).getChildCount());
        });
        // The purchase costs exactly 30 points in the stored profile.
        assertEquals(points - 30, server.store().profileOf("ana").getInt("points"));
    }

    @Test
    public void aFilterAloneChangesThePicture() throws Exception {
        logInWithStorage("ana");
        NewPostActivity form = Robolectric.buildActivity(NewPostActivity.class, publishMenu(startMain(), "Fotos"))
                .setup().get();
        takePhoto(form, ((LinearLayout) form.findViewById(R.id.photos_layout)).getChildAt(0), jpeg(400, 300, Color.RED), editor -> {
            idle();
            blackAndWhite(editor);
        });

        BasePostFragment slide = (BasePostFragment) form.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        Bitmap saved = BitmapFactory.decodeFile(slide.getDraft().getImageUris().get(0).getPath());
        // The red photo, 4:3 as taken, turned grey (not black).
        assertEquals(saved.getWidth() * 3 / 4f, saved.getHeight(), 2);
        int middle = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        // Red matching green and blue within 8 makes the centre grey, and red above 32 rules out
        // black.
        assertEquals(Color.red(middle), Color.green(middle), 8);
        assertEquals(Color.red(middle), Color.blue(middle), 8);
        assertTrue(Color.red(middle) > 32);
    }
}
