/*
 * Plays one LinkInfo's URL through ExoPlayer with an optional preview image, view-count labels, an
 * end layout offering replay and share buttons, and a related-video button. bindVideo picks the
 * path. Rebinding the same video object after it ended rebuilds a paused player with the end
 * layout shown; otherwise the labels are reset and either the preview waits for a center tap or
 * playback starts at once. startPlayback creates the player lazily and, when it plays, starts a
 * one-second poll that fires onPreviewLimitReached. releasePlayer cancels that poll and frees the
 * player.
 */
package net.norderio.androidapps.ui.custom_views;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.definition.LinkInfo;
import net.norderio.androidapps.definition.ImageInfo;
import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.util.FragmentHolder;
import net.norderio.androidapps.util.ImageLoader;
import net.norderio.androidapps.util.AppInstallChecker;

/**
 * Video player with an optional preview image, a view counter, an end screen with share and replay
 * buttons, and a 10000 ms check on the playback position that triggers onPreviewLimitReached.
 */
public class CustomVideoView extends FrameLayout implements View.OnClickListener {

    private PlayerView playerView;
    private SimpleExoPlayer player;
    /**
     * Static, so the mute choice made in any instance applies to every player created afterwards.
     */
    private static boolean muted = true;
    private LinkInfo video;
    private VideoListener listener;
    /**
     * handler and hideRunnable are set together while the position poll runs and nulled together
     * when it stops.
     */
    private Handler handler;
    private Runnable hideRunnable;
    /**
     * Set by the player listener when playback reaches the end; read by bindVideo to restore the
     * end screen.
     */
    private boolean ended = false;
    /**
     * Kept from bindVideo so setRelatedVideo can load its thumbnail with the same holder.
     */
    private FragmentHolder imageHolder;

    public interface VideoListener {
        void onPreviewLimitReached();

        void onPlay();

        void onReplay();

        void onRelatedClick(int id);

        void onShare(int item);
    }


    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CustomVideoView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.custom_video_view, this, true);

        ((AspectRatioFrameLayout) findViewById(R.id.frame_layout)).setAspectRatio(16.0f / 9.0f);

        playerView = findViewById(R.id.player_view);

        playerView.findViewById(R.id.mute).setOnClickListener(this);
        findViewById(R.id.center_button).setOnClickListener(this);

        findViewById(R.id.play_again).setOnClickListener(this);
        findViewById(R.id.share_facebook).setOnClickListener(this);
        findViewById(R.id.share_clipboard).setOnClickListener(this);
        // The Twitter and WhatsApp share buttons are shown and wired only when the matching app is
        // installed; the other buttons are always wired.
        if (AppInstallChecker.isAppInstalled("com.twitter.android")) {
            findViewById(R.id.share_twitter).setVisibility(VISIBLE);
            findViewById(R.id.share_twitter).setOnClickListener(this);
        } else {
            findViewById(R.id.share_twitter).setVisibility(GONE);
        }
        if (AppInstallChecker.isAppInstalled("com.whatsapp")) {
            findViewById(R.id.share_whatsapp).setVisibility(VISIBLE);
            findViewById(R.id.share_whatsapp).setOnClickListener(this);
        } else {
            findViewById(R.id.share_whatsapp).setVisibility(GONE);
        }
    }

    public void bindVideo(LinkInfo video, ImageInfo preview, FragmentHolder fragmentHolder) {
        // This is a reference comparison. Only the very same LinkInfo object, rebound after
        // playback ended, keeps the end screen; binding any other object, even one with equal
        // content, resets ended to false.
        boolean ended = (video == this.video) && this.ended;
        if (!ended) {
            this.ended = false;
        }
        this.video = video;
        imageHolder = fragmentHolder;
        // The player is always released, so every bind ends with either no player or a freshly
        // built one.
        releasePlayer();
        if (ended) {
            // Builds a paused player so replay can reuse it, and shows the end layout again.
            startPlayback(true);
            findViewById(R.id.end_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.end_layout).setVisibility(View.GONE);
            // Hidden until setRelatedVideo supplies a post; INVISIBLE keeps its space in the
            // layout.
            findViewById(R.id.related_button).setVisibility(INVISIBLE);

            // -1 hides the count and 1 uses the singular string; any other value, such as 250, is
            // formatted into video_views.
            if (video.getViews() != -1) {
                findViewById(R.id.count_views).setVisibility(VISIBLE);
                ((TextView) findViewById(R.id.count_views)).setText(video.getViews() == 1 ? getContext().getString(R.string.video_views_single) : getContext().getString(R.string.video_views, video.getViews()));
            } else {
                findViewById(R.id.count_views).setVisibility(GONE);
            }

            // With a preview the player is not created yet; it is built only when the center
            // button calls startPlayback(false).
            if (preview != null) {
                findViewById(R.id.player_view).setVisibility(GONE);
                findViewById(R.id.preview_loading_layout).setVisibility(VISIBLE);
                findViewById(R.id.center_button).setVisibility(VISIBLE);
                ImageLoader.loadImageHidingPlaceholder(preview, fragmentHolder, findViewById(R.id.preview), findViewById(R.id.preview_loading_layout));
                if (video.getViews() != -1) {
                    findViewById(R.id.preview_count_views).setVisibility(VISIBLE);
                    ((TextView) findViewById(R.id.preview_count_views)).setText(video.getViews() == 1 ? getContext().getString(R.string.video_views_single) : getContext().getString(R.string.video_views, video.getViews()));
                } else {
                    findViewById(R.id.preview_count_views).setVisibility(GONE);
                }
            } else {
                startPlayback(false);
            }
        }
    }

    public void setListener(VideoListener listener) {
        this.listener = listener;
    }

    public void setRatio(float ratio) {
        ((AspectRatioFrameLayout) findViewById(R.id.frame_layout)).setAspectRatio(ratio);
    }

    /**
     * Stops the position poll before releasing, so no pending callback remains; with nothing to
     * release it only detaches the view.
     */
    public void releasePlayer() {
        if (handler != null && hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
            handler = null;
            hideRunnable = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        playerView.setPlayer(null);
    }

    /**
     * True before the first playback, after releasePlayer, and while only the preview is showing.
     */
    public boolean isReleased() {
        return player == null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mute:
                if (player != null) {
                    setMuted(!muted);
                }
                break;
            case R.id.center_button:
                startPlayback(false);
                break;
            // With an existing player, replay seeks to 0 and resumes. Without one, it builds a
            // paused player and then starts it, which skips onPlay and the position poll. Both
            // paths clear ended, hide the end layout and call onReplay.
            case R.id.play_again:
                if (player != null) {
                    ended = false;
                    findViewById(R.id.end_layout).setVisibility(View.GONE);
                    player.seekTo(0L);
                    player.setPlayWhenReady(true);
                    playerView.hideController();
                } else {
                    ended = false;
                    findViewById(R.id.end_layout).setVisibility(View.GONE);
                    startPlayback(true);
                    if (player != null) {
                        player.setPlayWhenReady(true);
                    }
                }
                if (listener != null) {
                    listener.onReplay();
                }
                break;
            // Each share button passes its own fixed integer code to onShare.
            case R.id.share_clipboard:
                if (listener != null) {
                    listener.onShare(4);
                }
                break;
            case R.id.share_facebook:
                if (listener != null) {
                    listener.onShare(0);
                }
                break;
            case R.id.share_twitter:
                if (listener != null) {
                    listener.onShare(1);
                }
                break;
            case R.id.share_whatsapp:
                if (listener != null) {
                    listener.onShare(2);
                }
                break;
        }
    }

    /**
     * Requires a non-null player. It also writes the static flag, so the choice carries to other
     * instances.
     */
    private void setMuted(boolean muted) {
        this.muted = muted;
        if (muted) {
            player.setVolume(0.0F);
            ((ImageView) playerView.findViewById(R.id.mute)).setImageResource(R.drawable.icon_sound_off);
        } else {
            player.setVolume(1.0F);
            ((ImageView) playerView.findViewById(R.id.mute)).setImageResource(R.drawable.icon_sound_on);
        }
    }

    /**
     * Keeps the player and its position so playback can resume; does nothing when no player
     * exists.
     */
    public void pausePlayback() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    public boolean isPlaying() {
        // True only while a player exists and its playback state is 2 or 3.
        return player != null && (player.getPlaybackState() == 3 || player.getPlaybackState() == 2);
    }

    private void startPlayback(boolean withoutLoading) {
        // A player is built only when none exists and the video has a URL. With a null URL nothing
        // plays, but the visibility changes at the end still run.
        if (player == null && video != null && video.getUrl() != null) {
            // player is null here, so this only cancels any leftover position poll and detaches
            // the view.
            releasePlayer();
            player = new SimpleExoPlayer.Builder(getContext()).build();

            MediaSource mediaSource = new ProgressiveMediaSource.Factory
                    (new DefaultDataSourceFactory(getContext(), "ua"))
                    .createMediaSource(Uri.parse(video.getUrl()));

            player.prepare(mediaSource, true, false);

            // Mute must be applied after the player exists because setMuted calls into it.
            setMuted(muted);

            playerView.setPlayer(player);

            player.addListener(new Player.EventListener() {
                @Override
                public void onPositionDiscontinuity(int reason) {

                }

                // Only the end-of-playback state is handled: it marks the video ended, shows the
                // end layout and hides the controls; the other callbacks do nothing.
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // 4: playback ended
                    if (playbackState == 4) {
                        ended = true;
                        findViewById(R.id.end_layout).setVisibility(View.VISIBLE);
                        playerView.hideController();
                    }
                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                }

                @Override
                public void onPlayerError(ExoPlaybackException e) {

                }

                @Override
                public void onSeekProcessed() {

                }

                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {

                }
            });
        }
        if (player != null) {
            // withoutLoading true leaves the player prepared but paused, with no onPlay call and
            // no position poll.
            if (!withoutLoading) {
                player.setPlayWhenReady(true);
                if (listener != null) {
                    listener.onPlay();
                }
                // The Handler is bound to the calling thread's looper, so the poll runs on the
                // thread that started playback.
                handler = new Handler();
                hideRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Polled every 1000 ms. Once the position exceeds 10000 ms, onPreviewLimitReached
                        // fires once and polling stops.
                        if (player != null && player.getCurrentPosition() > 10000L) {
                            listener.onPreviewLimitReached();
                            // Nulling both fields ends the poll and lets a later releasePlayer
                            // skip the removal.
                            if (handler != null && hideRunnable != null) {
                                handler.removeCallbacks(hideRunnable);
                                handler = null;
                                hideRunnable = null;
                            }
                        } else {
                            if (handler != null && hideRunnable != null) {
                                handler.postDelayed(hideRunnable, 1000L);
                            }
                        }
                    }
                };
                handler.post(hideRunnable);
            } else {
                player.setPlayWhenReady(false);
            }
            // Separately from the poll, the player controls are hidden one second after each
            // start.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (playerView != null) {
                        playerView.hideController();
                    }
                }
            }, 1000L);
        }
        // The preview and its count are hidden on every call, including the paused replay path.
        findViewById(R.id.center_button).setVisibility(GONE);
        findViewById(R.id.preview).setVisibility(GONE);
        findViewById(R.id.preview_count_views).setVisibility(GONE);
        findViewById(R.id.player_view).setVisibility(View.VISIBLE);
    }

    /**
     * Call after bindVideo, since the thumbnail uses the holder stored there. The post needs at
     * least one image because the first one is loaded.
     */
    public void setRelatedVideo(final Post2 post) {
        findViewById(R.id.related_button).setVisibility(VISIBLE);
        ((TextView) findViewById(R.id.related_name)).setText(post.getTitle());
        ImageLoader.loadImage(post.getImages().get(0), imageHolder, findViewById(R.id.related_img));
        // The click forwards the post's id; each call replaces the previous click listener.
        findViewById(R.id.related_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRelatedClick(post.getId());
            }
        });
    }
}
