/*
 * Decides when to show the feedback dialog and records the answer in the "user" shared
 * preferences. maybeShowReview stores the label and opens the dialog, and sendFeedback reports a
 * rating under that stored label. The prompt state lives in static fields, so it lasts for the
 * process and starts over on restart.
 */
package net.norderio.androidapps.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.dialogs.FeedbackDialogFragment;
import net.norderio.androidapps.data.UserSession;

public class ReviewHelper {
    /**
     * Process-wide prompt state: the label of the last prompt shown, whether a prompt was already
     * offered, and the count of "likes" calls so far.
     */
    private static String feedbackLabel;
    private static boolean promptShown;
    private static int likeCount;

    /**
     * Trace for "likes": calls one to four raise likeCount from 0 to 4 and return false, and the
     * fifth call sees 4 and goes on; any other label goes on at once. Logged-out users are neither
     * counted nor prompted. promptShown is set before the preference check, so a user who already
     * sent feedback and asked no reminder is not prompted again in this process.
     */
    public static boolean maybeShowReview(FragmentActivity activity, String label) {
        if (!promptShown && UserSession.isLoggedIn()) {
            if (label.equals("likes")) {
                //Only show once they have given 4 likes
                if (likeCount == 4) {
                    promptShown = true;
                } else {
                    likeCount++;

                    return false;
                }
            } else {
                promptShown = true;
            }

            // The dialog shows when no feedback has been sent yet, or when a store-review reminder
            // was requested.
            if (!activity.getSharedPreferences("user", Context.MODE_PRIVATE).getBoolean("feedbackSent", false) ||
                    activity.getSharedPreferences("user", Context.MODE_PRIVATE).getBoolean("rememberPlayStoreReview", false)) {
                feedbackLabel = label;
                showFeedbackDialog(activity);

                return true;
            }
        }

        return false;
    }

    private static void showFeedbackDialog(FragmentActivity activity) {
        if (!activity.isFinishing()) {
            DialogFragment newFragment = new FeedbackDialogFragment();
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("feedback_dialog");

            if (prev != null) {
                ft.remove(prev);
            }

            ft.addToBackStack(null);
            newFragment.show(ft, "feedback_dialog");
        }
    }

    /**
     * Feedback is marked as sent even for rating -1, which only suppresses the analytics event.
     */
    public static void sendFeedback(int rating) {
        AppApplication.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE).edit().putBoolean("feedbackSent", true).apply();

        if (feedbackLabel != null && rating != -1)
            AppApplication.trackEvent("Feedback", Integer.toString(rating), feedbackLabel);
    }

    public static boolean isRememberPlayStoreReview() {
        return AppApplication.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE).getBoolean("rememberPlayStoreReview", false);
    }

    public static void setRememberPlayStoreReview(boolean rate) {
        AppApplication.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE).edit().putBoolean("rememberPlayStoreReview", rate).apply();
    }

    /**
     * Tries the store app's market URI first and falls back to the web page on any exception;
     * ".debug" is stripped from the package id, and NEW_TASK is needed because the application
     * context starts the activity.
     */
    public static void openPlayStore() {
        try {
            Uri uri = Uri.parse("market://details?id=" + AppApplication.getInstance().getPackageName().replace(".debug", ""));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_TASK);

            AppApplication.getInstance().startActivity(intent);
        } catch (Exception e) {
            Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + AppApplication.getInstance().getPackageName().replace(".debug", ""));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_TASK);

            AppApplication.getInstance().startActivity(intent);
        }
    }
}
