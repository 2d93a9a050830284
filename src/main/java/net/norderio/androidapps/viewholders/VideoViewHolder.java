/*
 * Plays a feed video post in a list row, starting it automatically once it is on screen and
 * pausing it when it scrolls off the top. Two self-reposting Runnables on a Handler poll the
 * video's window position every 100 ms. bindVideo starts the autoplay poll, and onPlay swaps it
 * for the pause poll. release must be called to stop both polls and free the player.
 * CustomVideoView callbacks come back through the VideoListener methods and are forwarded to the
 * feed listener.
 */
package net.norderio.androidapps.viewholders;

import android.os.Handler;
import android.view.View;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.adapters.FeedAdapter;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.ui.custom_views.CustomVideoView;
import net.norderio.androidapps.util.FragmentHolder;

public class VideoViewHolder extends AbstractListPostHolder implements CustomVideoView.VideoListener {
  private final Handler handler;
  private int lastPosition = -1;
  private long playStartTime = 0;

  public VideoViewHolder(View view) {
    super(view);
    // The Handler is tied to the Looper of the thread that builds the holder, so both tasks run
    // there.
    handler = new Handler();
    ((CustomVideoView) itemView.findViewById(R.id.video)).setListener(this);
  }

  /**
   * Removes both polling tasks before freeing the player, since each task otherwise keeps
   * reposting itself.
   */
  public void release() {
    handler.removeCallbacks(autoPlayTask);
    handler.removeCallbacks(autoPauseTask);
    stopPlayback();
  }

  public void stopPlayback() {
    CustomVideoView videoView = itemView.findViewById(R.id.video);
    if (videoView != null) videoView.releasePlayer();
  }

  @Override
  public void onReplay() {
    handler.removeCallbacks(autoPauseTask);
    // Removing before posting leaves exactly one pause poll queued.
    handler.post(autoPauseTask);
  }

  @Override
  public void onPreviewLimitReached() {
    AppApplication.trackEvent("List", "10s played");
  }

  @Override
  public void bind(Post2 post, FeedAdapter.FeedItemListener listener) {
    super.bind(post, listener, 0);
    bindVideo(post, listener.getImageHolder());
    animateHeart = true;
  }

  @Override
  public void onRelatedClick(int type) {
    if (listener != null && listener.get() != null) {
      listener.get().onCommentClick(type);
    }
  }

  private void bindVideo(Post2 post, final FragmentHolder fragmentHolder) {
    int position = getAdapterPosition();
    CustomVideoView videoView = itemView.findViewById(R.id.video);
    // The video is rebound only when the holder moved to another adapter position or its player
    // was released. Resetting playStartTime restarts the visibility timer for the new content.
    if (position != lastPosition || videoView.isReleased()) {
      videoView.bindVideo(post.getVideo(), post.getImages().get(0), fragmentHolder);
      lastPosition = position;
      playStartTime = 0;
        if (!AppApplication.isAutoPlayDisabled()) {
          handler.post(autoPlayTask);
        }
      }
    }


    @Override
    public void onPlay() {
      // Once playing, the autoplay poll is no longer needed, and the pause poll takes over.
      handler.removeCallbacks(autoPlayTask);
      handler.post(autoPauseTask);
      AppApplication.trackEvent("List", "Play");
      if (listener != null && listener.get() != null && post != null && post.get() != null) {
        listener.get().onVideoReady(post.get().getId(), (CustomVideoView) itemView.findViewById(R.id.video));
      }
    }

  @Override
  public void onShare(int position) {
    if (listener != null && listener.get() != null && post != null && post.get() != null) {
      listener.get().onVideoEvent(post.get().getId(), position);
    }
  }

  // Starts the video once it has stayed fully visible for half a second
  private final Runnable autoPlayTask = new Runnable() {
    @Override
    public void run() {
      int[] location = new int[2];
      itemView.findViewById(R.id.video).getLocationInWindow(location);
      final int topRelativeToView = location[1];
      final int bottomRelativeToView = topRelativeToView + itemView.findViewById(R.id.video).getHeight();
      // The usable height is the screen height minus the main bar. For example, a 2000px screen
      // with a 168px bar gives 1832, and a video with top 300 and height 600 (bottom 900) counts
      // as visible.
      final int displayHeight = itemView.getResources().getDisplayMetrics().heightPixels - ((int) itemView.getResources().getDimension(R.dimen.main_bar_height));
      if (topRelativeToView > 0 && bottomRelativeToView < (displayHeight)) {
        // The first visible tick records the time. Later ticks click the center button after more
        // than 500 ms, which ends the polling because no repost follows. Leaving the visible area
        // resets the timer.
        if (playStartTime == 0) {
          playStartTime = System.currentTimeMillis();
          handler.postDelayed(autoPlayTask, 100);
        } else if (System.currentTimeMillis() > playStartTime + 500) {
          itemView.findViewById(R.id.center_button).performClick();
        } else {
          handler.postDelayed(autoPlayTask, 100);
        }
      } else {
        playStartTime = 0;
        handler.postDelayed(autoPlayTask, 100);
      }
    }
  };

  // Pauses a playing video once its top reaches the window's top edge
  private final Runnable autoPauseTask = new Runnable() {
    @Override
    public void run() {
      CustomVideoView videoView = itemView.findViewById(R.id.video);
      if (videoView.isPlaying()) {
        int[] location = new int[2];
        itemView.findViewById(R.id.video).getLocationInWindow(location);
        final int topRelativeToView = location[1];
        // Pauses once the top has reached or passed the window's top edge.
        if (topRelativeToView <= 0) {
          videoView.pausePlayback();
        }
      }
      // It keeps polling every 100 ms whether or not the video plays, until release removes it.
      handler.postDelayed(autoPauseTask, 100);
    }
  };
}
