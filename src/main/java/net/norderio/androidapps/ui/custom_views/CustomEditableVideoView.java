/*
 * Shows a chosen video from a Uri in an ExoPlayer view, 16:9 by default, with mute, delete and
 * center buttons wired to this view. setUri releases any previous player before building and
 * attaching a new one. The delete button releases the player, shows the center button and then
 * notifies the listener, while the center button only forwards to the listener. The muted flag is
 * static, so the mute state is shared by every instance and carries into each new player.
 */
package net.norderio.androidapps.ui.custom_views;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.melvero.recetasdecocina.R;

public class CustomEditableVideoView extends FrameLayout implements View.OnClickListener {

    private PlayerView playerView;
    private SimpleExoPlayer player;
    private static boolean muted = true;
    private ActionListener listener;

    public interface ActionListener {
        void onDeleteClick();

        void onCenterClick();
    }

    public CustomEditableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CustomEditableVideoView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.custom_editable_video_view, this, true);

        ((AspectRatioFrameLayout) findViewById(R.id.frame_layout)).setAspectRatio(16.0f / 9.0f);

        playerView = findViewById(R.id.player_view);

        playerView.findViewById(R.id.mute).setOnClickListener(this);
        findViewById(R.id.center_button).setOnClickListener(this);
        playerView.findViewById(R.id.delete).setVisibility(View.VISIBLE);
        playerView.findViewById(R.id.delete).setOnClickListener(this);
    }

    public void setUri(Uri uri) {
        // Releasing first keeps at most one player per view when the Uri is replaced.
        releasePlayer();

        player = new SimpleExoPlayer.Builder(getContext()).build();

        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory
                (new DefaultDataSourceFactory(getContext(), "ua"))
                .createMediaSource(uri);

        player.prepare(mediaSource, true, false);

        // The current shared mute state is applied only after the player exists, since setMuted
        // calls into the player.
        setMuted(muted);

        playerView.setPlayer(player);
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public void showCenterButton() {
        // Only detaches the player from the view; the player itself stays alive until
        // releasePlayer.
        playerView.setPlayer(null);
        findViewById(R.id.center_button).setVisibility(View.VISIBLE);
    }

    public void hideCenterButton() {
        findViewById(R.id.center_button).setVisibility(View.GONE);
    }

    public void setRatio(float ratio) {
        ((AspectRatioFrameLayout) findViewById(R.id.frame_layout)).setAspectRatio(ratio);
    }

    /**
     * Does nothing to the player when none exists, but always detaches the view.
     */
    public void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        playerView.setPlayer(null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mute:
                // Guarded because setMuted dereferences the player.
                if (player != null) {
                    setMuted(!muted);
                }
                break;
            case R.id.center_button:
                if (listener != null) {
                    listener.onCenterClick();
                }
                break;
            case R.id.delete:
                // The player is released before the listener is told, so the view is already empty
                // when onDeleteClick runs.
                releasePlayer();
                showCenterButton();
                if (listener != null) {
                    listener.onDeleteClick();
                }
        }
    }

    private void setMuted(boolean muted) {
        // Writes the static field, so toggling here changes the mute state that every other
        // instance applies next.
        this.muted = muted;
        if (muted) {
            player.setVolume(0.0F);
            ((ImageView) playerView.findViewById(R.id.mute)).setImageResource(R.drawable.icon_sound_off);
        } else {
            player.setVolume(1.0F);
            ((ImageView) playerView.findViewById(R.id.mute)).setImageResource(R.drawable.icon_sound_on);
        }
    }
}
