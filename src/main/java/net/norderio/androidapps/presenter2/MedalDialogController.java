/*
 * Shows a queue of medal dialogs one at a time and reports the points to the activity once they
 * are all closed. showMedals starts the queue, and onClosed from each dismissed dialog shows the
 * next one. The host activity must forward onResume and onSaveInstanceState so that dialogs are
 * only committed while it is resumed. A medal asked for at any other time is held until the next
 * onResume.
 */
package net.norderio.androidapps.presenter2;

import android.util.Log;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.dialogs.MedalDialogFragment;
import net.norderio.androidapps.ui.activities.BaseActivity;
import net.norderio.androidapps.util.CrashLogger;

public class MedalDialogController implements MedalDialogFragment.OnDismissListener {

    private final BaseActivity activity;
    private final FragmentManager fragmentManager;
    /**
     * Starts false, so medals requested before the first onResume are deferred.
     */
    private boolean resumed;
    private Points points = null;
    private ArrayList<Badge> pendingMedals;
    private int pendingType;
    /**
     * Holds one medal only; a second deferral before onResume replaces it.
     */
    private Badge deferredMedal;

    public MedalDialogController(final BaseActivity activity) {
        super();
        this.activity = activity;
        this.fragmentManager = activity.getSupportFragmentManager();
    }

    public void showMedals(@Nullable final ArrayList<Badge> medals, final Points points) {
        // Uses type -1 when the caller gives none.
        showMedals(medals, points, -1);
    }

    public void onResume() {
        CrashLogger.logMessage(Log.DEBUG, "onResume MM");
        resumed = true;
        if (deferredMedal != null) {
            CrashLogger.logMessage(Log.DEBUG, "showMedalToResume");
            showMedal(deferredMedal);
            deferredMedal = null;
        }
    }

    public void onSaveInstanceState() {
        CrashLogger.logMessage(Log.DEBUG, "onSaveInstanceState MM");
        // Once state is saved, committing a fragment transaction can throw IllegalStateException,
        // so any later dialogs wait for onResume.
        resumed = false;
        // If the activity is closing with medals still queued, the points are reported now, since
        // onClosed may never run.
        if (activity.isFinishing() && pendingMedals != null && pendingMedals.size() > 0) {
            activity.onPointsUpdated(points, pendingType);
        }
    }

    /**
     * The points go straight to the activity when the medals feature is off, when the activity is
     * finishing, or when there are no medals.
     */
    public void showMedals(@Nullable final ArrayList<Badge> medals, final Points points, final int type) {
        if(!AppApplication.isFeatureEnabled("medals"))
            activity.onPointsUpdated(points, type);
        else if (!activity.isFinishing() && medals != null && medals.size() > 0) {
            // The caller's list is kept and consumed by remove(0), so it shrinks as medals are
            // shown.
            pendingMedals = medals;
            this.points = points;
            pendingType = type;
            showMedal(pendingMedals.remove(0));
        }
        else {
            activity.onPointsUpdated(points, type);
        }
    }

    @Override
    public void onClosed() {
        if (!activity.isFinishing() && pendingMedals != null && pendingMedals.size() > 0)
            showMedal(pendingMedals.remove(0));
        else {
            activity.onPointsUpdated(points, pendingType);
        }
    }

    // The dialog can only be shown while resumed; otherwise it waits for onResume
    private void showMedal(Badge medal) {
        CrashLogger.logMessage(Log.DEBUG, "show medal " + resumed + " " + activity.isFinishing());
        if (resumed) {
            DialogFragment dlg = MedalDialogFragment.newInstance(medal, this);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Any dialog already under the same tag is removed in the same transaction, so only
            // one medal dialog is present at a time.
            Fragment prev = fragmentManager.findFragmentByTag("apimessage_dialog");
            if (prev != null)
                ft.remove(prev);
            dlg.show(ft, "apimessage_dialog");
        } else {
            deferredMedal = medal;
        }
    }
}
