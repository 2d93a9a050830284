/*
 * Shows a video post in a FullPostFragment. bind fills the shared post fields through the base
 * class, then sizes and binds a CustomVideoView, and the holder receives that view's playback
 * callbacks and reports them to the listener. releaseVideo frees the player, which lets the next
 * bind set the video up again.
 */
package net.norderio.androidapps.viewholders;

import android.view.View;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.ui.custom_views.CustomVideoView;
import net.norderio.androidapps.ui.fragments.FullPostFragment;

public class VideoPostHolder extends AbstractFullPostHolder implements CustomVideoView.VideoListener {

	public VideoPostHolder(View itemView) {
		super(itemView);
		((CustomVideoView)itemView.findViewById(R.id.video)).setListener(this);
	}

	private void bindVideo(Post2 feedPost, FullPostFragment fragment) {
		CustomVideoView videoView = itemView.findViewById(R.id.video);
		// The video is set up only while the view's player is released, so rebinding while a
		// player is active leaves it untouched.
		if (!videoView.isReleased()) {
			return;
		}
		int deviceWidth = itemView.getResources().getDisplayMetrics().widthPixels;
		int deviceHeight = itemView.getResources().getDisplayMetrics().heightPixels;
		float aspectRatio = (float) feedPost.getImages().get(0).getWidth() / feedPost.getImages().get(0).getHeight();
		//высота видео ограничена 60% высоты экрана
		float maximumHeight = 0.6f * deviceHeight;
		// Height is capped at 60% of the screen by widening the ratio. On a 1080 x 1920 screen, a
		// 1080 x 1920 video gives a ratio of 0.5625 and a height of 1920, above the 1152 limit, so
		// the ratio becomes 1080 / 1152 = 0.9375.
		if (deviceWidth / aspectRatio > maximumHeight) {
			aspectRatio = deviceWidth / maximumHeight;
		}
		videoView.setRatio(aspectRatio);
		videoView.bindVideo(feedPost.getVideo(), null, fragment.getImageHolder());
		// The fragment receives the ready view with -1 in place of a post id; onShare also reports
		// -1.
		fragment.onVideoReady(-1, videoView);
	}

	public void releaseVideo() {
		CustomVideoView videoView = itemView.findViewById(R.id.video);
		if (videoView != null) {
			videoView.releasePlayer();
		}
	}

	@Override
	public void bind(Post2 feedPost, FullPostFragment fragment) {
		super.bind(feedPost, fragment, 0);
		bindVideo(feedPost, fragment);
		// Turns the heart animation back on for the next like result.
		animateHeart = true;
	}

	@Override
	public void onRelatedClick(int postId) {
		if (listener != null && listener.get() != null) {
			listener.get().onCommentClick(postId);
		}
	}

	@Override
	public void onPlay() {
	}

	@Override
	public void onPreviewLimitReached() {
		AppApplication.trackEvent("Post", "10s played");
	}

	@Override
	public void onShare(int eventId) {
		if (listener != null && listener.get() != null) {
			listener.get().onVideoEvent(-1, eventId);
		}
	}

	@Override
	public void onReplay() {

	}
}
