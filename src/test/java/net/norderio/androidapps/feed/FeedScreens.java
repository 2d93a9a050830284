package net.norderio.androidapps.feed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

import java.util.concurrent.TimeUnit;

import net.norderio.androidapps.ui.activities.AppStarter;
import net.norderio.androidapps.ui.activities.FullPostActivity;
import net.norderio.androidapps.ui.activities.MainActivity;
import net.norderio.androidapps.ui.fragments.PostListFragment;
import net.norderio.androidapps.viewholders.CommentViewHolder;
import net.norderio.androidapps.viewholders.PostHolder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The timeline and the full post as the app opens them, with what the tests read of them. */
abstract class FeedScreens extends AppStarter {
    protected ActivityController<MainActivity> main;
    private Intent opened;

    /** Lays the list out with the given row at its top, as a screen of 1080 x 1920 shows it. */
    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The first row of the list held by a holder of this class. */
    static <T extends RecyclerView.ViewHolder> T rowOf(RecyclerView list, Class<T> type) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = row(list, i);
            if (type.isInstance(holder)) {
                return type.cast(holder);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The timeline of the logged-in user, with its first page shown. */
    protected PostListFragment timeline(String nick) {
        logIn(nick);
        main = startMain();
        PostListFragment feed = (PostListFragment) shownTab(main.get());
        waitUntil(() -> feed.getListItems() != null && !feed.getListItems().isEmpty());
        return feed;
    }

    /** The list's row that shows the post with this id. */
    static PostHolder postRow(PostListFragment feed, int postId) {
        RecyclerView list = list(feed);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = row(list, i);
            if (holder instanceof PostHolder
                    && text(holder.itemView, R.id.title).equals(feed.getListItems().get(indexOf(feed, postId)).getTitle())) {
                return (PostHolder) holder;
            }
        }
        throw new AssertionError("post " + postId + " not shown");
    }

    static int indexOf(PostListFragment feed, int postId) {
        for (int i = 0; i < feed.getListItems().size(); i++) {
            if (feed.getListItems().get(i).getId() == postId) {
                return i;
            }
        }
        throw new AssertionError("post " + postId + " not in the list");
    }

    /** Two taps on the view, 150 ms apart, as a finger gives them. */
    static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        float x = 10, y = 10;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The number of likes the server counts for the post. */
    static int likesOnServer(int postId) throws Exception {
        return server.store().postOf(postId).getInt("likes");
    }

    static RecyclerView list(PostListFragment feed) {
        return feed.getView().findViewById(R.id.list);
    }

    /** Opens the post screen as a link or notification does, and waits for the post. */
    protected FullPostActivity open(int postId) {
        return open(new Intent(app, FullPostActivity.class).putExtra("postId", postId));
    }

    /** Opens the post screen with the intent given, and waits for the post. */
    protected static FullPostActivity open(Intent intent) {
        return screen(intent).get();
    }

    /** As open, keeping the screen's controller. */
    protected static ActivityController<FullPostActivity> screen(Intent intent) {
        ActivityController<FullPostActivity> screen = Robolectric.buildActivity(FullPostActivity.class, intent).setup();
        waitUntil(() -> comments(screen.get()).getAdapter() != null);
        return screen;
    }

    /** Taps the row and opens the post screen it starts, with the main screen stopped behind it. */
    protected FullPostActivity openFrom(View row) {
        tap(row);
        opened = nextStarted(FullPostActivity.class);
        main.pause().stop();
        return open(opened);
    }

    /** Closes the post screen (back, unless it closed itself): the main screen takes its result. */
    protected void close(FullPostActivity post) {
        if (!post.isFinishing()) {
            post.finish();
        }
        main.restart();
        shadowOf(main.get()).receiveResult(opened, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
        main.resume();
    }

    /** The post screen's row of the comment with this text. */
    static CommentViewHolder commentRow(FullPostActivity activity, String comment) {
        RecyclerView list = comments(activity);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = row(list, i);
            if (holder instanceof CommentViewHolder && text(holder.itemView, R.id.content).equals(comment)) {
                return (CommentViewHolder) holder;
            }
        }
        return null;
    }

    /** A finger held on the view until the long press fires. */
    static void longPress(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
    }

    static RecyclerView comments(FullPostActivity activity) {
        return activity.findViewById(R.id.comments_content);
    }
}
