/*
 * Shows a non-cancelable rating dialog. It either collects a star rating and optional typed
 * feedback or, when ReviewHelper has a remembered review reminder, goes straight to asking the
 * user to open the store review. The rating listener stores selectedRating and reveals the
 * buttons. Send reports the rating and then rewires itself: for 5 stars it opens the store,
 * otherwise it submits the typed text. Close clears the reminder, Later sets it, and back sets it
 * only when 5 stars were chosen.
 */
package net.norderio.androidapps.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.data.net.FeedbackParser;
import net.norderio.androidapps.ui.custom_views.CustomEditText;
import net.norderio.androidapps.util.ReviewHelper;

public class FeedbackDialogFragment extends DialogFragment {
    /**
     * Truncated star count from the rating bar; it stays -1 until the first rating change and is
     * passed to sendFeedback as it is.
     */
    private int selectedRating = -1;

    @Override
    public void onResume() {
        super.onResume();
        // getDialog exists by onResume. Because setCancelable(false) stops back from cancelling,
        // this listener dismisses on back, and if 5 stars were chosen, even without sending, it
        // keeps the review reminder.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (selectedRating == 5)
                        ReviewHelper.setRememberPlayStoreReview(true);
                    dismissAllowingStateLoss();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View dialogView = inflater.inflate(R.layout.dialog_feedback, null);
        // This path asks for a rating first; the else branch goes straight to the review prompt.
        if (!ReviewHelper.isRememberPlayStoreReview()) {
            ((TextView) dialogView.findViewById(R.id.title)).setText(
                    getString(R.string.feedback_title, getString(R.string.app_name)));
            ((RatingBar) dialogView.findViewById(R.id.rating)).setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // The cast truncates, so 4.5 stars becomes 4, which counts as liking but not
                    // as 5.
                    selectedRating = (int) rating;
                    // The buttons appear on the first rating change.
                    dialogView.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
                }
            });
            dialogView.findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the rating first; both branches below then hide the bar and show
                    // Close.
                    ReviewHelper.sendFeedback(selectedRating);
                    dialogView.findViewById(R.id.rating).setVisibility(View.GONE);
                    dialogView.findViewById(R.id.buttonClose).setVisibility(View.VISIBLE);
                    // Exactly 5 stars turns this dialog into the review prompt: Send becomes Go
                    // and opens the store, Close reads No, and Later appears.
                    if (selectedRating == 5) {
                        ((TextView) dialogView.findViewById(R.id.title))
                                .setText(R.string.feedback_goto_review);
                        dialogView.findViewById(R.id.buttonLater).setVisibility(View.VISIBLE);
                        ((TextView) dialogView.findViewById(R.id.buttonSend))
                                .setText(R.string.generic_go);
                        ((TextView) dialogView.findViewById(R.id.buttonClose))
                                .setText(R.string.generic_no);
                        dialogView.findViewById(R.id.buttonSend)
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ReviewHelper.openPlayStore();
                                        // Going to the store clears the reminder flag before
                                        // closing.
                                        ReviewHelper.setRememberPlayStoreReview(false);
                                        dismissAllowingStateLoss();
                                    }
                                });
                    } else {
                        ((TextView) dialogView.findViewById(R.id.title))
                                .setText(selectedRating >= 3 ?
                                        R.string.feedback_liking : R.string.feedback_not_liking);
                        // 3 or 4 stars get the liking title and 0 to 2 the not-liking one; in both
                        // cases the text box appears and Send becomes OK.
                        dialogView.findViewById(R.id.content).setVisibility(View.VISIBLE);
                        ((TextView) dialogView.findViewById(R.id.buttonSend))
                                .setText(R.string.generic_ok);
                        dialogView.findViewById(R.id.buttonSend)
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Text is trimmed; blank input starts no FeedbackParser
                                        // but still closes the dialog.
                                        final String feedback = ((CustomEditText) dialogView.findViewById(R.id.content))
                                                .getText().trim();
                                        if (!feedback.isEmpty()) {
                                            new FeedbackParser(feedback).execute();
                                        }
                                        dismissAllowingStateLoss();
                                    }
                                });
                    }
                }
            });
        } else {
            ((TextView) dialogView.findViewById(R.id.title)).setText(R.string.feedback_goto_review);
            // Same prompt as the 5-star case, shown without asking for a rating.
            dialogView.findViewById(R.id.rating).setVisibility(View.GONE);
            dialogView.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.buttonClose).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.buttonLater).setVisibility(View.VISIBLE);
            ((TextView) dialogView.findViewById(R.id.buttonSend))
                    .setText(R.string.generic_go);
            ((TextView) dialogView.findViewById(R.id.buttonClose))
                    .setText(R.string.generic_no);
            dialogView.findViewById(R.id.buttonSend)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ReviewHelper.openPlayStore();
                            ReviewHelper.setRememberPlayStoreReview(false);
                            dismissAllowingStateLoss();
                        }
                    });
        }
        // Close always clears the reminder and Later always sets it, whichever path built the
        // dialog.
        dialogView.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReviewHelper.setRememberPlayStoreReview(false);
                dismissAllowingStateLoss();
            }
        });
        dialogView.findViewById(R.id.buttonLater).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReviewHelper.setRememberPlayStoreReview(true);
                dismissAllowingStateLoss();
            }
        });
        // Outside touches and back no longer cancel; back is handled by the key listener set in
        // onResume.
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Makes the window background transparent so the dialog frame draws nothing behind the
        // inflated layout.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
