/*
 * Drives the full post screen end to end under Robolectric, against the fake server that
 * FeedScreens exposes as server. It covers opening a post from the feed, from an outside link and
 * by an unknown id, then comments, likes, reports, deletions, related posts, videos, recipes,
 * downloads and the logged-out login prompts. Each test first brings up the feed with timeline or
 * startMain, then opens a FullPostActivity by its "postId" extra and finds rows in its
 * RecyclerView by holder class or by text. Asynchronous work is awaited with waitUntil or idle
 * before asserting. Results are checked both on screen and in the server's store.
 */
package net.norderio.androidapps.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.norderio.androidapps.adapters.PostDetailAdapter;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.dialogs.DialogHelper;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.activities.PhotoEditorActivity;
import net.norderio.androidapps.ui.custom_views.CustomVideoView;
import net.norderio.androidapps.ui.custom_views.IngredientView;
import net.norderio.androidapps.ui.fragments.PostListFragment;
import net.norderio.androidapps.util.MediaFileHelper;
import net.norderio.androidapps.viewholders.ChoiceViewHolder;
import net.norderio.androidapps.viewholders.FullPostChoiceViewHolder;
import net.norderio.androidapps.viewholders.FullPostStepViewHolder;
import net.norderio.androidapps.viewholders.PostRowHolder;
import net.norderio.androidapps.viewholders.RecipeDetailHolder;
import net.norderio.androidapps.viewholders.RecipeHeaderHolder;
import net.norderio.androidapps.viewholders.SliderPostHolder;
import net.norderio.androidapps.viewholders.StepViewHolder;
import net.norderio.androidapps.viewholders.VideoPostHolder;
import net.norderio.androidapps.viewholders.VideoViewHolder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A post in full and what can be done with it. */
public class PostTest extends FeedScreens {

    /**
     * Checks three ways into FullPostActivity: a tap on a choice row in the feed, an ACTION_VIEW
     * link, and an id the server does not know.
     */
    @Test
    public void aPostOpensFromTheListAndFromALinkAndAMissingOneShowsTheError() {
        PostListFragment feed = timeline("ana");
        ChoiceViewHolder choice = rowOf(list(feed), ChoiceViewHolder.class);
        tap(choice.itemView);
        Intent intent = nextStarted(FullPostActivity.class);
        // The feed's choice row belongs to post 104, so the started intent must carry that id. The
        // default of -1 makes a missing extra fail the assertion instead of matching by chance.
        assertEquals(104, intent.getIntExtra("postId", -1));
        // The screen is launched with the very intent the feed started, so it sees exactly the
        // extras the tap produced.
        FullPostActivity post = open(intent);
        assertEquals("Publicado por bruno", text(post.findViewById(R.id.toolbar), R.id.toolbar_text));
        FullPostChoiceViewHolder shown = rowOf(comments(post), FullPostChoiceViewHolder.class);
        assertEquals("¿Tortilla con o sin cebolla?", text(shown.itemView, R.id.title));

        // A link to the post from outside the app.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/ensalada-de-temporada-103.html")));
        // idle lets the main activity handle the new link intent before the started activity is
        // read.
        idle();
        // The trailing number in the link's page name ("...-103.html") is what reaches the started
        // intent as postId 103.
        intent = nextStarted(FullPostActivity.class);
        assertEquals(103, intent.getIntExtra("postId", -1));
        assertEquals("Ensalada de temporada", text(rowOf(comments(open(intent)), SliderPostHolder.class).itemView, R.id.title));

        // A post that does not exist.
        FullPostActivity missing = Robolectric.buildActivity(FullPostActivity.class,
                new Intent(app, FullPostActivity.class).putExtra("postId", 999)).setup().get();
        // The missing-post error only appears after the server answers, so the test polls for the
        // dialog instead of reading it at once.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Esta publicación ya no existe", shadowOf(error).getMessage().toString());
        tap(error.getButton(AlertDialog.BUTTON_POSITIVE));
        // Confirming the error finishes the screen, so no empty post screen stays open.
        assertTrue(missing.isFinishing());
    }

    /** The first view with this id in the list's rows. */
    private static View rowView(RecyclerView list, int id) {
        // Rows are visited in adapter order through row(list, i), so the first row holding the id
        // wins. Rows without that id give null from findViewById and are skipped.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View view = row(list, i).itemView.findViewById(id);
            if (view != null) {
                return view;
            }
        }
        // Throwing instead of returning null makes a missing button fail right here, with the id
        // in the message.
        throw new AssertionError("no row with " + id);
    }

    /** Takes a photo with the camera, keeps it in the photo editor, and hands it back to the screen. */
    private void attachPhoto(FullPostActivity post) {
        // Robolectric's package manager resolves no apps by default. Registering a fake camera for
        // ACTION_IMAGE_CAPTURE gives the camera button an app to start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(post.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // photo_comments opens the attachment choices, and camera_button then starts the capture
        // for a result.
        tap(post.findViewById(R.id.photo_comments));
        tap(post.findViewById(R.id.camera_button));
        ShadowActivity.IntentForResult taken = shadowOf(post).getNextStartedActivityForResult();
        // The screen is expected to start the camera with request code 200 and the editor with
        // 125. receiveResult is given back the same intents so the screen routes each result to
        // its own branch.
        assertEquals(200, taken.requestCode);
        // No real camera writes a file in the test. A 300 by 200 red JPEG is therefore written to
        // MediaFileHelper's temp picked file, where the screen looks for the photo after
        // RESULT_OK.
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // The parent folder is created first, since FileOutputStream fails when it is absent.
        MediaFileHelper.getTempPickedFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(MediaFileHelper.getTempPickedFile())) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            // Any write failure is rethrown as AssertionError, so the test fails at this step
            // rather than later with a missing photo.
            throw new AssertionError(e);
        }
        // The camera result carries no data intent; the photo travels only through the temp file.
        shadowOf(post).receiveResult(taken.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult edit = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(125, edit.requestCode);
        // The editor is built from the exact intent the screen started. Its save action is
        // clicked, and its own result code and intent are handed back to the screen, which
        // completes the two-step hand-off.
        PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, edit.intent).setup().get();
        shadowOf(editor).clickMenuItem(R.id.save_action);
        shadowOf(post).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // idle runs the pending work that attaches the edited photo, so the caller's next send
        // includes it.
        idle();
    }

    @Test
    public void commentsShowAndANewOneIsSentWithItsPictureButNotEmpty() throws Exception {
        timeline("ana");
        // Both storage permissions are granted up front, so the photo path does not stop at a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        FullPostActivity post = open(102);
        // commentRow finds a comment row by its text; the server's question and its answer are
        // both on screen at the start.
        assertNotNull(commentRow(post, "¿Cuánto tiempo de horno?"));
        assertNotNull(commentRow(post, "Una hora y cuarto a 200 grados."));

        // Blank text sends nothing.
        EditText answer = post.findViewById(R.id.answer_edittext);
        // Three spaces count as blank: the send must show no dialog at all.
        answer.setText("   ");
        tap(post.findViewById(R.id.send_button));
        assertNull(ShadowDialog.getLatestDialog());

        attachPhoto(post);
        answer.setText("Mira cómo me quedó");
        tap(post.findViewById(R.id.send_button));
        // The new comment only appears after the server round trip, hence the poll. The photo
        // attached before sending shows in its row.
        waitUntil(() -> commentRow(post, "Mira cómo me quedó") != null);
        assertEquals(View.VISIBLE, commentRow(post, "Mira cómo me quedó").itemView.findViewById(R.id.comment_photo).getVisibility());
        // A sent comment empties the input field.
        assertEquals("", answer.getText().toString());
        // The store's comment count for post 102 must read 3 after this single send.
        assertEquals(3, server.store().postOf(102).getInt("comments"));

        // An answer goes under the comment it answers.
        tap(commentRow(post, "¿Cuánto tiempo de horno?").itemView.findViewById(R.id.answer_button));
        assertEquals("ana", text(post.findViewById(R.id.answer_to_layout), R.id.answer_to_user));
        answer.setText("Gracias, Bruno");
        tap(post.findViewById(R.id.send_button));
        waitUntil(() -> commentRow(post, "Gracias, Bruno") != null);
        // The answer is indented through answer_left_space. After sending, the answer-to bar is
        // hidden, so the next comment is top level again.
        assertEquals(View.VISIBLE, commentRow(post, "Gracias, Bruno").itemView.findViewById(R.id.answer_left_space).getVisibility());
        assertEquals(View.GONE, post.findViewById(R.id.answer_to_layout).getVisibility());
    }

    @Test
    public void aCommentIsLikedItsLikersShownOnesOwnDeletedAndAnotherReported() throws Exception {
        timeline("ana");
        FullPostActivity post = open(102);

        // Liking a comment updates its count after the server replies; the poll waits for "1 me
        // gusta".
        tap(commentRow(post, "¿Cuánto tiempo de horno?").itemView.findViewById(R.id.like_button));
        waitUntil(() -> "1 me gusta".equals(text(commentRow(post, "¿Cuánto tiempo de horno?").itemView, R.id.likes)));

        // Who liked bruno's answer.
        tap(commentRow(post, "Una hora y cuarto a 200 grados.").itemView.findViewById(R.id.likes));
        // Tapping a comment's likes count shows likes_list. Two likers are expected, and row 0 is
        // the current user, marked "(tú)".
        RecyclerView likers = post.findViewById(R.id.likes_list);
        waitUntil(() -> likers.getVisibility() == View.VISIBLE && likers.getAdapter().getItemCount() == 2);
        assertEquals("@ana (tú)", text(row(likers, 0).itemView, R.id.username));
        // onBackPressed leaves the likers list, and the same screen is used for the long presses
        // that follow.
        post.onBackPressed();

        // A long press on another's comment offers to report it, with a reason.
        longPress(commentRow(post, "Una hora y cuarto a 200 grados.").itemView);
        // A long press on bruno's answer shows a confirm dialog. OK then opens the reason picker
        // tagged "report_comment_spinner".
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Quieres denunciar este comentario?", shadowOf(report).getMessage().toString());
        tap(report.getButton(AlertDialog.BUTTON_POSITIVE));
        DialogHelper reasons = (DialogHelper) post.getSupportFragmentManager().findFragmentByTag("report_comment_spinner");
        ((Spinner) reasons.getDialog().findViewById(R.id.spinner)).setSelection(2);
        // Spinner position 2 reaches the server as reason 3, together with the comment's id, 1005.
        tap(reasons.getDialog().findViewById(R.id.buttonAccept));
        waitUntil(() -> !server.store().reports().isEmpty());
        assertEquals(1005, server.store().reports().get(0).getInt("comment_id"));
        assertEquals(3, server.store().reports().get(0).getInt("reason"));

        // ... and on one's own, to delete it (with its answers).
        longPress(commentRow(post, "¿Cuánto tiempo de horno?").itemView);
        // On ana's own comment, the long press offers deletion instead of a report.
        AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Quieres eliminar este comentario?", shadowOf(delete).getMessage().toString());
        tap(delete.getButton(AlertDialog.BUTTON_POSITIVE));
        // The row goes away only after the server deletes the comment, hence the poll.
        waitUntil(() -> commentRow(post, "¿Cuánto tiempo de horno?") == null);
    }

    @Test
    public void aCommentsReportReasonIsSentFromTheRecreatedScreen() throws Exception {
        timeline("ana");
        // screen keeps the ActivityController, so the activity can later be recreated as on a
        // configuration change.
        ActivityController<FullPostActivity> screen = screen(new Intent(app, FullPostActivity.class).putExtra("postId", 102));
        longPress(commentRow(screen.get(), "Una hora y cuarto a 200 grados.").itemView);
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));

        // After recreate, the FragmentManager restores the reason picker under the same tag. Its
        // accept button must still know which comment it reports, here 1005.
        FullPostActivity post = screen.recreate().get();
        DialogHelper reasons = (DialogHelper) post.getSupportFragmentManager().findFragmentByTag("report_comment_spinner");
        tap(reasons.getDialog().findViewById(R.id.buttonAccept));
        waitUntil(() -> !server.store().reports().isEmpty());
        assertEquals(1005, server.store().reports().get(0).getInt("comment_id"));
    }

    @Test
    public void aPostIsReportedWithAReasonAndOnesOwnDeletedLeavesTheList() throws Exception {
        PostListFragment feed = timeline("ana");
        FullPostActivity other = open(104);
        // The menu shows report only on another user's post and delete only on one's own; post 104
        // is bruno's.
        assertTrue(shadowOf(other).getOptionsMenu().findItem(R.id.report_post_action).isVisible());
        assertFalse(shadowOf(other).getOptionsMenu().findItem(R.id.delete_post_action).isVisible());
        shadowOf(other).clickMenuItem(R.id.report_post_action);
        idle();
        DialogHelper reasons = (DialogHelper) other.getSupportFragmentManager().findFragmentByTag("report_post_spinner");
        assertEquals("¿Por qué denuncias esta publicación?", text(reasons.getDialog().getWindow().getDecorView(), R.id.text));
        // Accepting without touching the spinner sends the default choice.
        tap(reasons.getDialog().findViewById(R.id.buttonAccept));
        waitUntil(() -> !server.store().reports().isEmpty());
        assertEquals(104, server.store().reports().get(0).getInt("post_id"));
        // With no selection made, the reason sent for the post is 1.
        assertEquals(1, server.store().reports().get(0).getInt("reason"));

        // Her own post, opened from the list.
        FullPostActivity own = openFrom(postRow(feed, 106).itemView);
        // On her own post 106 the report action is hidden.
        assertFalse(shadowOf(own).getOptionsMenu().findItem(R.id.report_post_action).isVisible());
        shadowOf(own).clickMenuItem(R.id.delete_post_action);
        idle();
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // The screen finishes itself once the server confirms the deletion.
        waitUntil(own::isFinishing);
        assertNull(server.store().postOf(106));
        // close tears down the finished screen, so the main activity's shown tab can be read.
        close(own);
        PostListFragment shown = (PostListFragment) shownTab(main.get());
        // The feed reloads without the deleted post and holds 7 items; the loop then checks that
        // none has id 106.
        waitUntil(() -> shown.getListItems() != null && shown.getListItems().size() == 7);
        for (Post2 p : shown.getListItems()) {
            assertNotEquals(106, p.getId());
        }
    }

    /** Scrolls the post screen's list down a little, as a finger does, on a short screen. */
    private static boolean scrollDown(FullPostActivity post) {
        // Robolectric does no layout pass on its own. The list is therefore measured and laid out
        // by hand at 1080 by 400 px, so that scrollBy has sized rows to move past.
        RecyclerView list = comments(post);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 400);
        // Each call moves 40 px. waitUntil calls this on every poll, so the list creeps toward its
        // end step by step.
        list.scrollBy(0, 40);
        // Always true, so it can lead the && in a waitUntil condition and scroll on each check.
        return true;
    }

    private static List<String> relatedTitles(FullPostActivity post) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = comments(post);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = row(list, i);
            // Only PostRowHolder rows hold related posts, in up to three slots each. Hidden slots
            // are skipped, so a row with two posts adds two titles.
            if (holder instanceof PostRowHolder) {
                for (int id : new int[] {R.id.post1, R.id.post2, R.id.post3}) {
                    if (holder.itemView.findViewById(id).getVisibility() == View.VISIBLE) {
                        // Each slot id maps to its own title id: post1 to post1_title, and so on.
                        titles.add(text(holder.itemView, id == R.id.post1 ? R.id.post1_title : id == R.id.post2 ? R.id.post2_title : R.id.post3_title));
                    }
                }
            }
        }
        return titles;
    }

    @Test
    public void relatedPostsComeWithThePostThenMoreAtTheEndAndOneOpens() {
        timeline("ana");
        FullPostActivity post = open(102);
        // Same category first (none here), then the newest.
        assertEquals(List.of("Crema de calabaza", "Cómo hacer crepes", "¿Tortilla con o sin cebolla?"), relatedTitles(post));

        // At the end of the comments the next comments page is asked for, then more relateds.
        comments(post).scrollToPosition(0);
        // Scrolling from the top continues until the adapter's post has more than its first three
        // related posts. Those arrive after the next comments page is loaded.
        waitUntil(() -> scrollDown(post) && ((PostDetailAdapter) comments(post).getAdapter()).getPost().getRelated().size() > 3);
        // The first three related posts keep their order, and four more follow them.
        assertEquals(List.of("Crema de calabaza", "Cómo hacer crepes", "¿Tortilla con o sin cebolla?",
                "Ensalada de temporada", "Tarta de manzana", "Lentejas estofadas", "Pan casero"), relatedTitles(post));

        // The second slot of the first related row is "Cómo hacer crepes", so the started screen
        // is post 105.
        tap(rowOf(comments(post), PostRowHolder.class).itemView.findViewById(R.id.post2));
        assertEquals(105, nextStarted(FullPostActivity.class).getIntExtra("postId", -1));

        // A post of a category with recipes leads to its best recipe.
        FullPostActivity video = open(105);
        RecipeHeaderHolder best = rowOf(comments(video), RecipeHeaderHolder.class);
        assertEquals("Tarta de manzana", text(best.itemView, R.id.name));
        // trim drops the whitespace around the time and difficulty text.
        assertEquals("60 min - Media", text(best.itemView, R.id.info).trim());
        // Tapping the header's background opens the recipe itself, post 101.
        tap(best.itemView.findViewById(R.id.background));
        assertEquals(101, nextStarted(FullPostActivity.class).getIntExtra("postId", -1));
    }

    @Test
    public void aVideoPlaysAndOffersItsRelatedVideoInTheListAndInThePost() {
        PostListFragment feed = timeline("ana");
        // Post 105 shows in the feed as a VideoViewHolder, with its view count on the preview
        // before it plays.
        VideoViewHolder video = (VideoViewHolder) postRow(feed, 105);
        CustomVideoView player = video.itemView.findViewById(R.id.video);
        assertEquals("340 reproducciones", text(player, R.id.preview_count_views));
        // center_button starts playback and shows player_view. The related button appears later,
        // hence the poll.
        tap(player.findViewById(R.id.center_button));
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_view).getVisibility());
        waitUntil(() -> player.findViewById(R.id.related_button).getVisibility() == View.VISIBLE);
        assertEquals("Pan casero", text(player, R.id.related_name));
        tap(player.findViewById(R.id.related_button));
        assertEquals(108, nextStarted(FullPostActivity.class).getIntExtra("postId", -1));

        // In the post the video plays at once, and its related video shows too.
        FullPostActivity post = open(108);
        CustomVideoView full = rowOf(comments(post), VideoPostHolder.class).itemView.findViewById(R.id.video);
        // On the post screen the player is visible without a tap.
        assertEquals(View.VISIBLE, full.findViewById(R.id.player_view).getVisibility());
        waitUntil(() -> full.findViewById(R.id.related_button).getVisibility() == View.VISIBLE);
        assertEquals("Cómo hacer crepes", text(full, R.id.related_name));
        tap(full.findViewById(R.id.related_button));
        // The two videos point at each other: 105 offers 108, and 108 offers 105.
        assertEquals(105, nextStarted(FullPostActivity.class).getIntExtra("postId", -1));
    }

    /** The texts of the step rows the post screen shows. */
    private static List<String> steps(FullPostActivity post) {
        List<String> steps = new ArrayList<>();
        RecyclerView list = comments(post);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = row(list, i);
            if (holder instanceof StepViewHolder) {
                View title = holder.itemView.findViewById(R.id.step_title);
                // A step with a visible title reads "title: description", and one without a title
                // reads just its description. For example, the recipe step "Masa" gives "Masa:
                // Mezcla…".
                steps.add((title.getVisibility() == View.VISIBLE ? text(holder.itemView, R.id.step_title) + ": " : "")
                        + text(holder.itemView, R.id.step_description));
            }
        }
        return steps;
    }

    @Test
    public void aRecipeShowsItsIngredientsWhichATapStrikesThroughAndItsStepsAsAStepsPostDoes() throws Exception {
        timeline("ana");
        FullPostActivity recipe = open(101);
        LinearLayout ingredients = rowOf(comments(recipe), RecipeDetailHolder.class).itemView.findViewById(R.id.ingredients_layout);
        // The recipe has four ingredient rows; child 1 of each IngredientView is its name text.
        assertEquals(4, ingredients.getChildCount());
        IngredientView apples = (IngredientView) ingredients.getChildAt(0);
        TextView name = (TextView) apples.getChildAt(1);
        assertEquals("4 unidades de manzanas", name.getText().toString());
        // The first tap adds one StrikethroughSpan and the second removes it, so a tap toggles the
        // strike.
        tap(apples);
        Spanned struck = (Spanned) name.getText();
        assertEquals(1, struck.getSpans(0, struck.length(), StrikethroughSpan.class).length);
        tap(apples);
        Spanned again = (Spanned) name.getText();
        assertEquals(0, again.getSpans(0, again.length(), StrikethroughSpan.class).length);
        assertEquals(List.of("Masa: Mezcla la harina, la mantequilla y el huevo hasta tener una masa lisa.",
                "Relleno: Pela las manzanas, córtalas finas y colócalas sobre la masa.", "Horno: Hornea 40 minutos a 180 grados."), steps(recipe));

        // A post of steps, template 4: its steps are numbered.
        server.store().addPost(new JSONObject("{\"id\": 120, \"user\": 3, \"title\": \"Servilletas en abanico\", \"type\": 1, \"template\": 4,"
                + " \"images\": [\"post_120\"], \"parts\": [{\"description\": \"Dobla la servilleta en acordeón.\"}, {\"description\": \"Ábrela en abanico.\"}]}"));
        FullPostActivity stepped = open(120);
        assertEquals("Servilletas en abanico", text(rowOf(comments(stepped), FullPostStepViewHolder.class).itemView, R.id.title));
        // With template 4, each step's text starts with its number: "1 ", "2 ".
        assertEquals(List.of("1 Dobla la servilleta en acordeón.", "2 Ábrela en abanico."), steps(stepped));

        // A titled step whose description is only a line break shows just its title.
        server.store().addPost(new JSONObject("{\"id\": 121, \"user\": 3, \"title\": \"Servilletas\", \"type\": 1, \"template\": 4,"
                + " \"images\": [\"post_120\"], \"parts\": [{\"title\": \"Final\", \"description\": \"<br>\"}]}"));
        // The "<br>" description renders as empty text, so the row reads only "Final: ".
        assertEquals(List.of("Final: "), steps(open(121)));
    }

    @Test
    public void aDownloadablePostDownloadsItsFile() {
        timeline("ana");
        FullPostActivity recipe = open(107);
        // The download button sits inside one of the rows, so it is found with rowView.
        View download = rowView(comments(recipe), R.id.download_final_button);
        assertEquals(View.VISIBLE, download.getVisibility());
        tap(download);
        assertEquals("Descargando…", ShadowToast.getTextOfLatestToast());
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The download is queued in DownloadManager after the toast, asynchronously, hence the
        // poll.
        waitUntil(() -> shadowOf(downloads).getRequestCount() == 1);
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        // The request's address is built from post id 107 with a .pdf ending, and its title is the
        // post's title.
        assertEquals("https://localhost/download/107.pdf", shadowOf(request).getUri().toString());
        assertEquals("Lentejas estofadas", shadowOf(request).getTitle().toString());
    }

    @Test
    public void loggedOutAPostAsksForALoginToLikeCommentOrSeeTheSteps() throws Exception {
        // The install preference omitCreateProfile is set before startMain; the app then starts
        // with no user logged in.
        app.getSharedPreferences("install", 0).edit().putBoolean("omitCreateProfile", true).apply();
        startMain();
        FullPostActivity recipe = open(101);
        // While logged out the steps are not shown, and a login button takes their place.
        assertTrue(steps(recipe).isEmpty());
        tap(rowView(comments(recipe), R.id.login_button));
        assertNotNull(recipe.getSupportFragmentManager().findFragmentByTag("login_dialog"));
        ((DialogFragment) recipe.getSupportFragmentManager().findFragmentByTag("login_dialog")).dismiss();
        // idle lets the dismissal finish, so the next lookup finds only a newly shown login
        // dialog.
        idle();

        // Liking from the header's likes_layout also asks for a login.
        tap(rowOf(comments(recipe), FullPostStepViewHolder.class).itemView.findViewById(R.id.likes_layout));
        assertNotNull(recipe.getSupportFragmentManager().findFragmentByTag("login_dialog"));
        ((DialogFragment) recipe.getSupportFragmentManager().findFragmentByTag("login_dialog")).dismiss();
        idle();

        // Even tapping the comment field asks for a login.
        tap(recipe.findViewById(R.id.answer_edittext));
        assertNotNull(recipe.getSupportFragmentManager().findFragmentByTag("login_dialog"));
        // None of the taps reached the server: post 101 still has 2 likes.
        assertEquals(2, likesOnServer(101));
    }
}
