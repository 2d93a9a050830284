package net.norderio.androidapps.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daimajia.slider.library.SliderLayout;
import com.melvero.recetasdecocina.R;

import java.util.ArrayList;
import java.util.List;

import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.fragments.PostListFragment;
import net.norderio.androidapps.viewholders.ChoiceViewHolder;
import net.norderio.androidapps.viewholders.FullPostChoiceViewHolder;
import net.norderio.androidapps.viewholders.FullPostHolder;
import net.norderio.androidapps.viewholders.FullPostStepViewHolder;
import net.norderio.androidapps.viewholders.MultiPictureHolder;
import net.norderio.androidapps.viewholders.PostHolder;
import net.norderio.androidapps.viewholders.SingleImageHolder;
import net.norderio.androidapps.viewholders.SliderPostHolder;
import net.norderio.androidapps.viewholders.SuggestedFriendsHolder;
import net.norderio.androidapps.viewholders.VideoViewHolder;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The timeline: its posts and pages, likes, votes and shares from it. */
public class FeedTest extends FeedScreens {

    /**
     * Ids of the loaded posts in list order, the form the paging assertions compare.
     */
    static List<Integer> ids(PostListFragment feed) {
        List<Integer> ids = new ArrayList<>();
        for (Post2 p : feed.getListItems()) {
            ids.add(p.getId());
        }
        return ids;
    }

    /** Scrolls the list to its end, as a finger does. */
    static void scrollDown(RecyclerView list) {
        // Lays the list out first so scrollBy has measured rows to move through; 100000 px is far
        // past the loaded rows, so it lands at the end.
        row(list, 0);
        list.scrollBy(0, 100000);
        // Runs pending main-thread work so whatever the scroll triggers has started before the
        // caller waits.
        idle();
    }

    @Test
    public void timelineShowsEachTemplateByItsHolderPagesRefreshesAndSuggestsUsers() throws Exception {
        // With pages of 4 the seed's posts span two pages: 106 to 103 first, then 102, 101, 107
        // and 108.
        server.store().setPageSize(4);
        int followersBefore = server.store().profileOf("dani").getInt("followers_count");
        PostListFragment feed = timeline("ana");
        RecyclerView list = list(feed);
        assertEquals(List.of(106, 105, 104, 103), ids(feed));

        // Near the end, the next page comes, without the posts shown.
        scrollDown(list);
        waitUntil(() -> feed.getListItems().size() == 8);
        // The second page is appended after the first, in the order the server sends it.
        assertEquals(List.of(106, 105, 104, 103, 102, 101, 107, 108), ids(feed));
        // A scroll past the last page: once the spinner stops, the list still holds 8, so nothing
        // more was added.
        scrollDown(list);
        waitUntil(() -> !((SwipeRefreshLayout) feed.getView().findViewById(R.id.swipable_refresh)).isRefreshing());
        assertEquals(8, feed.getListItems().size());

        // Pull to refresh starts again from the first page.
        feed.onRefresh();
        // The refresh replaces the list with the first page's 4 posts instead of appending them.
        waitUntil(() -> feed.getListItems().size() == 4);
        scrollDown(list);
        waitUntil(() -> feed.getListItems().size() == 8);

        // Each template by its holder; the slider post shows its three pictures in the slider.
        Class<?>[] holders = {SingleImageHolder.class, VideoViewHolder.class, ChoiceViewHolder.class, MultiPictureHolder.class,
                SingleImageHolder.class, FullPostHolder.class, FullPostHolder.class, VideoViewHolder.class};
        // Counts only PostHolder rows, so it indexes both the holders array and the list items
        // even though the suggestions row sits among the posts.
        int post = 0;
        boolean suggested = false;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = row(list, i);
            if (holder instanceof SuggestedFriendsHolder) {
                LinearLayout users = holder.itemView.findViewById(R.id.suggested_friends_layout);
                assertTrue(users.getChildCount() > 0);
                assertEquals("dani", text(users.getChildAt(0), R.id.name));
                // Following one from the strip.
                tap(users.getChildAt(0).findViewById(R.id.follow));
                // The wait ends once the fragment's first suggested item reads as followed.
                waitUntil(() -> feed.getTimelineItems().get(0).isFollowing());
                suggested = true;
            } else if (holder instanceof PostHolder) {
                assertEquals(holders[post], holder.getClass());
                assertEquals(feed.getListItems().get(post).getTitle(), text(holder.itemView, R.id.title));
                post++;
            }
        }
        // All 8 posts showed as post rows, and the suggestions strip showed as well.
        assertEquals(8, post);
        assertTrue(suggested);
        // Looked up again after the follow, so the row reflects the state bound after the change.
        LinearLayout users = rowOf(list, SuggestedFriendsHolder.class).itemView.findViewById(R.id.suggested_friends_layout);
        assertEquals("Siguiendo", text(users.getChildAt(0), R.id.follow_button_text));
        // Exactly one follower was added on the server for the single tap.
        assertEquals(1, server.store().profileOf("dani").getInt("followers_count") - followersBefore);
        // With the suggestions row ahead of it, adapter position 4 holds post 103, the fourth
        // post; the URL shows the slider starts at 103's first picture.
        SliderLayout slider = row(list, 4).itemView.findViewById(R.id.slider);
        assertEquals(View.VISIBLE, slider.getVisibility());
        assertEquals(View.GONE, row(list, 4).itemView.findViewById(R.id.img_alone).getVisibility());
        assertEquals("https://localhost/img/post_103_a.png", slider.getCurrentSlider().getUrl());
    }

    @Test
    public void aLikeFromTheButtonOrADoubleTapShowsInTheListAlsoFromThePost() throws Exception {
        PostListFragment feed = timeline("ana");

        // Ana likes 102 already: the button takes the like back.
        PostHolder row = postRow(feed, 102);
        // In the seed, ana already likes 102, which has one like, so the tap unlikes it and both
        // the server and the row drop to 0.
        assertEquals("1", text(row.itemView, R.id.likes));
        tap(row.itemView.findViewById(R.id.likes_layout));
        // Waits on the list item's own liked flag, which the row's text follows.
        waitUntil(() -> !feed.getListItems().get(indexOf(feed, 102)).isLiking());
        assertEquals(0, likesOnServer(102));
        assertEquals("0", text(postRow(feed, 102).itemView, R.id.likes));

        // A double tap on the picture likes 106.
        doubleTap(postRow(feed, 106).itemView.findViewById(R.id.image_frame_layout));
        waitUntil(() -> feed.getListItems().get(indexOf(feed, 106)).isLiking());
        assertEquals(1, likesOnServer(106));
        assertEquals("1", text(postRow(feed, 106).itemView, R.id.likes));
        // So does a double tap on a slide, 103's.
        doubleTap(postRow(feed, 103).itemView.findViewById(R.id.image_frame_layout));
        waitUntil(() -> feed.getListItems().get(indexOf(feed, 103)).isLiking());
        assertEquals(1, likesOnServer(103));

        // Liked with a double tap in the post opened from the list: the list shows it when the post closes.
        FullPostActivity post = openFrom(postRow(feed, 101).itemView);
        doubleTap(rowOf(comments(post), FullPostStepViewHolder.class).itemView.findViewById(R.id.image_frame_layout));
        // Polls the row's text, since the count changes only after the request returns; 3 on
        // screen must match 3 on the server.
        waitUntil(() -> "3".equals(text(rowOf(comments(post), FullPostStepViewHolder.class).itemView, R.id.likes)));
        assertEquals(3, likesOnServer(101));
        // close hands the post screen's result back to the main screen; that result is what the
        // list uses to show 101 as liked.
        close(post);
        assertTrue(feed.getListItems().get(indexOf(feed, 101)).isLiking());
        assertEquals("3", text(postRow(feed, 101).itemView, R.id.likes));

        // In the post, the button takes 103's like back and a double tap on a slide likes it again.
        FullPostActivity slides = open(103);
        // 103 was liked from the list above, so here the button takes that like back before the
        // double tap likes it again.
        tap(rowOf(comments(slides), SliderPostHolder.class).itemView.findViewById(R.id.likes_layout));
        waitUntil(() -> "0".equals(text(rowOf(comments(slides), SliderPostHolder.class).itemView, R.id.likes)));
        doubleTap(rowOf(comments(slides), SliderPostHolder.class).itemView.findViewById(R.id.image_frame_layout));
        waitUntil(() -> "1".equals(text(rowOf(comments(slides), SliderPostHolder.class).itemView, R.id.likes)));
        assertEquals(1, likesOnServer(103));
    }

    @Test
    public void aVoteShowsTheCountsAndAChangedVoteIsConfirmedFirst() {
        PostListFragment feed = timeline("dani");
        ChoiceViewHolder choice = rowOf(list(feed), ChoiceViewHolder.class);
        // Before voting no results show.
        assertEquals(View.GONE, choice.itemView.findViewById(R.id.choiceA).findViewById(R.id.result_layout).getVisibility());

        tap(choice.itemView.findViewById(R.id.choiceB).findViewById(R.id.header));
        // A user vote of 1 is the second option, B.
        waitUntil(() -> feed.getListItems().get(indexOf(feed, 104)).getUserVote() == 1);
        choice = rowOf(list(feed), ChoiceViewHolder.class);
        // Dani's vote for B leaves 1 and 2 of 3 votes; the percentage is cut, not rounded: 2/3
        // shows as 66, not 67.
        assertEquals("33% (1)", text(choice.itemView.findViewById(R.id.choiceA), R.id.result_percent));
        assertEquals("66% (2)", text(choice.itemView.findViewById(R.id.choiceB), R.id.result_percent));

        // Another option asks first.
        tap(choice.itemView.findViewById(R.id.choiceA).findViewById(R.id.header));
        // Voting for another option first opens a dialog; the vote is sent once its positive
        // button is tapped.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        tap(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        // A vote of 0 is option A, so the counts swap to 2 for A and 1 for B.
        waitUntil(() -> feed.getListItems().get(indexOf(feed, 104)).getUserVote() == 0);
        choice = rowOf(list(feed), ChoiceViewHolder.class);
        assertEquals("66% (2)", text(choice.itemView.findViewById(R.id.choiceA), R.id.result_percent));
        assertEquals("33% (1)", text(choice.itemView.findViewById(R.id.choiceB), R.id.result_percent));

        // Changed again in the post: the list shows the new counts when the post closes.
        FullPostActivity post = openFrom(choice.itemView.findViewById(R.id.comments_layout));
        tap(rowOf(comments(post), FullPostChoiceViewHolder.class).itemView.findViewById(R.id.choiceB).findViewById(R.id.header));
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        waitUntil(() -> "66% (2)".equals(text(rowOf(comments(post), FullPostChoiceViewHolder.class).itemView.findViewById(R.id.choiceB), R.id.result_percent)));
        // The list shows the post screen's counts only after close has delivered its result.
        close(post);
        choice = rowOf(list(feed), ChoiceViewHolder.class);
        assertEquals("33% (1)", text(choice.itemView.findViewById(R.id.choiceA), R.id.result_percent));
        assertEquals("66% (2)", text(choice.itemView.findViewById(R.id.choiceB), R.id.result_percent));
    }

    /** Opens the share sheet of the post's row and taps a choice; returns what the app starts. */
    private Intent share(PostListFragment feed, int postId, int choice) {
        // The sheet is a dialog; it must close when a choice is tapped.
        tap(postRow(feed, postId).itemView.findViewById(R.id.share_button));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        tap(sheet.findViewById(choice));
        assertFalse(sheet.isShowing());
        // getNextStartedActivity consumes the started intent, so each call sees only the start its
        // own tap caused.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** The title of the points snackbar shown for this reason, or null. */
    static String pointsShown(View view, String reason) {
        // On the snackbar's text view holding the reason, returns the sibling title from the same
        // parent.
        if (view.getId() == R.id.checkpoint_snackbar_text && reason.equals(((TextView) view).getText().toString())) {
            return text((View) view.getParent(), R.id.checkpoint_snackbar_title);
        }
        // Depth-first search of the view tree; the condition also ends the loop at leaves, which
        // are not ViewGroups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String shown = pointsShown(((ViewGroup) view).getChildAt(i), reason);
            if (shown != null) {
                return shown;
            }
        }
        return null;
    }

    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Choices sent through a chooser wrap their target intent; this checks the wrapper and
        // unwraps it.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void eachShareChoiceHandsOnItsIntentAndAFinishedShareIsReportedWithItsPoints() throws Exception {
        // Registers these packages as installed so the sheet's choices find their apps.
        for (String app : new String[] {"com.whatsapp", "com.twitter.android", "com.pinterest", "com.instagram.android"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            // this.app is the test's application; the loop variable named app hides it here.
            shadowOf(this.app.getPackageManager()).installPackage(info);
        }
        // Internet is a normal permission: the system grants it at install.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // The Twitter app takes text shares.
        ComponentName composer = new ComponentName("com.twitter.android", "Composer");
        // Declares an activity with a text/plain ACTION_SEND filter, so a lookup for text shares
        // resolves to the Twitter package.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(composer);
        IntentFilter text = new IntentFilter(Intent.ACTION_SEND);
        text.addCategory(Intent.CATEGORY_DEFAULT);
        text.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(composer, text);
        PostListFragment feed = timeline("ana");
        String url = feed.getListItems().get(indexOf(feed, 103)).getUrl();

        Intent whatsapp = chosen(share(feed, 103, R.id.share_whatsapp));
        assertEquals("com.whatsapp", whatsapp.getPackage());
        // The text ends with a space and the post's link.
        assertTrue(whatsapp.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + url));
        // Back from the other app, the share is reported and its points shown.
        main.pause().resume();
        waitUntil(() -> pointsShown(main.get().getWindow().getDecorView(), "Compartir") != null);
        assertEquals("¡Has ganado 3 puntos!", pointsShown(main.get().getWindow().getDecorView(), "Compartir"));

        // Twitter's intent arrives as is, not through a chooser, and carries the title followed by
        // the link.
        Intent twitter = share(feed, 103, R.id.share_twitter);
        assertEquals("com.twitter.android", twitter.getPackage());
        assertTrue(twitter.getStringExtra(Intent.EXTRA_TEXT).startsWith("Ensalada de temporada"));
        assertTrue(twitter.getStringExtra(Intent.EXTRA_TEXT).endsWith(url));

        Intent pinterest = chosen(share(feed, 103, R.id.share_pinterest));
        assertEquals("com.pinterest", pinterest.getPackage());
        // Pinterest receives a URL with the post id and the title, its spaces encoded as plus
        // signs.
        assertTrue(pinterest.getDataString().endsWith("/templating/instagram?post_id=103&description=Ensalada+de+temporada"));

        Intent facebook = share(feed, 103, R.id.share_facebook);
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
        // The Facebook share carries the post's link in the params bundle inside METHOD_ARGS.
        assertEquals(url, facebook.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params").getString("link"));

        Intent mail = chosen(share(feed, 103, R.id.share_email));
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Ensalada de temporada", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        Intent instagram = chosen(share(feed, 103, R.id.share_instagram));
        assertEquals("com.instagram.android", instagram.getPackage());
        // Instagram gets a stream attachment rather than text.
        assertNotNull(instagram.getParcelableExtra(Intent.EXTRA_STREAM));

        // The link goes to the clipboard.
        tap(postRow(feed, 103).itemView.findViewById(R.id.share_button));
        // Copying starts no activity, so the share helper is not used here.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.share_link));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
