/*
 * Lets the user attach one video, preview it and publish it through a PublishPresenter created
 * with type 5. Picks from VideoPresenter arrive in onVideoChosen, which records the file size,
 * updates the draft and refreshes the player. populateFields wires the player's centre and delete
 * actions. submit hides the keyboard and, when there is no active network or it is mobile data,
 * asks for confirmation and shows the size in megabytes before publishing. The player is released
 * in onPause and given the draft's URI again in onResume.
 */
package net.norderio.androidapps.ui.fragments.publish;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.presenter.PublishPresenter;
import net.norderio.androidapps.presenter.VideoPresenter;
import net.norderio.androidapps.data.net.ApiParser;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.ui.activities.BaseActivity;
import net.norderio.androidapps.ui.activities.NewPostActivity;
import net.norderio.androidapps.ui.custom_views.CustomEditableVideoView;
import net.norderio.androidapps.util.ProgressHelper;

/**
 * Publishes a single video. Upload progress arrives through onProgress as a percentage.
 */
public class PublishVideoFragment extends BasePostFragment implements VideoPresenter.VideoViewInterface, ApiParser.ProgressListener {

    private CustomEditableVideoView videoView;
    /**
     * Set only by onVideoChosen. It is used by submit to show the upload size.
     */
    private long videoSizeBytes;

    public PublishVideoFragment() {
        layoutId = R.layout.fragment_new_video;
    }

    private void refreshVideo() {
        // With a video in the draft, the player loads it and hides its centre button. Without one,
        // the centre button is shown so the user can pick a video.
        if (postData.getVideoUri() != null) {
            videoView.setUri(postData.getVideoUri());
            videoView.hideCenterButton();
        } else {
            videoView.showCenterButton();
        }
    }

    @Override
    public void onVideoChosen(Uri videoRef, boolean isNew, long videoSize) {
        this.videoSizeBytes = videoSize;

        postData.setVideo(videoRef, isNew, videoSize);
        // videoView stays null until populateFields runs. The presenter is updated in either case,
        // and populateFields calls refreshVideo afterwards.
        if (videoView != null) {
            refreshVideo();
        }
    }

    @Override
    public void onPause() {
        if (videoView != null) {
            // Releases the player when the fragment pauses; onResume sets the URI again.
            videoView.releasePlayer();
        }
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        mediaPicker = new VideoPresenter(this, (BaseActivity) getActivity(), (RelativeLayout) rootView.getRootView().findViewById(R.id.root_view));
        // The draft is loaded before populateFields so refreshVideo sees any saved video. An
        // attached video from the intent is handled after that, so it replaces the draft's video.
        postData = new PublishPresenter(this, 5);
        postData.loadDraft();
        populateFields();

        if (getActivity().getIntent().hasExtra("attachedVideo"))
            ((VideoPresenter) mediaPicker).onVideoSelected((Uri) getActivity().getIntent().getParcelableExtra("attachedVideo"));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoView != null && postData.getVideoUri() != null)
            videoView.setUri(postData.getVideoUri());
    }

    @Override
    public void onProgress(int percent) {
        ProgressHelper.setProgressValue(percent);
    }

    @Override
    public void populateFields() {
        super.populateFields();

        String alertText = getString(R.string.publish_video_alert);
        SpannableString spanString = new SpannableString(alertText);
        // Bolds the text from the last space up to, but not including, the final character.
        spanString.setSpan(new StyleSpan(Typeface.BOLD), alertText.lastIndexOf(' '), alertText.length() - 1, 0);
        ((TextView) rootView.findViewById(R.id.info_alert)).setText(spanString);

        videoView = rootView.findViewById(R.id.video_view);
        videoView.setListener(new CustomEditableVideoView.ActionListener() {
            @Override
            public void onCenterClick() {
                ((VideoPresenter) mediaPicker).showVideoOptions(false);
            }

            @Override
            public void onDeleteClick() {
                // Clears the video from the draft, with a size of 0.
                postData.setVideo(null, false, 0L);
            }
        });

        refreshVideo();
    }

    @Override
    public void submit() {
        if (getActivity().getCurrentFocus() != null) {
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }

        // Check if user is on data (display alert if disconnected or on mobile data)
        ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        // No active network is handled the same way as mobile data: both show the confirmation
        // dialog.
        if (mWifi == null || mWifi.getType() == ConnectivityManager.TYPE_MOBILE) { // Disconnected or using data
            // Converts bytes to megabytes: 5,242,880 bytes gives 5.0.
            float videoSizeMb = videoSizeBytes / (1024 * 1024f);
            new AlertDialog.Builder(rootView.getContext())
                    .setMessage(getString(R.string.publish_video_alert_data, new Object[]{videoSizeMb}))
                    .setCancelable(false)
                    .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            postData.publish();
                        }
                    })
                    .setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            postData.publish();
        }
    }

    @Override
    public void showPublishResult(final ArrayList<Badge> badges, final Points points) {
        // Uses a non-cancelable dialog; OK passes the badges and points to the host's medal
        // dialog. This requires the host activity to be a NewPostActivity.
        new AlertDialog.Builder(rootView.getContext())
                .setMessage(getString(R.string.publish_video_final_alert))
                .setCancelable(false)
                .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((NewPostActivity) getActivity()).getMedalDialogController().showMedals(badges, points);
                    }
                })
                .show();
    }
}
