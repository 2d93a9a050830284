/*
 * Lets a chain of screens pass user actions (likes, votes, comment counts, follows, deletes) back
 * to the screens that launched them. Each record method updates the current screen through its
 * callback and appends a colon-separated string to pendingActions. finish returns that whole list
 * as the "actions" extra. onActivityResult parses a child's list and replays every entry through
 * the same record methods. Replayed actions therefore update this screen and also join its own
 * list, so they travel on to the screen before it when this one finishes.
 */
package net.norderio.androidapps.ui.activities;

import android.content.Intent;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.melvero.recetasdecocina.R;

import java.util.ArrayList;

import net.norderio.androidapps.definition.IntegerList;
import net.norderio.androidapps.presenter.FollowPresenter;
import net.norderio.androidapps.presenter.LaunchPresenter;

public abstract class ActionResultActivity extends BaseActivity implements LaunchPresenter.PostActionsCallback, FollowPresenter.FollowStateListener {

    /**
     * Encoded actions collected in call order, one string per action. Each one has a type prefix
     * followed by fields separated by colons, e.g. "like:42:true".
     */
    private final ArrayList<String> pendingActions = new ArrayList<>();

    private OnDeletedListener deleteListener;

    protected abstract void updateComments(int postId, int totalComments);

    /**
     * Entries are stored as "delete:<notify>". The listener, if one is set, is called every time,
     * whatever the value of notify.
     */
    public void recordDelete(boolean notify) {
        pendingActions.add("delete:" + notify);

        if(deleteListener != null) {
            deleteListener.onDeleted();
        }
    }

    /**
     * The screen is updated before the entry is stored. The chart is stored through its toString,
     * and onActivityResult rebuilds it with the IntegerList(String) constructor, so those two must
     * stay in agreement.
     */
    public void recordVote(int postId, int clickedButton, IntegerList chart) {
        onCommentUpdated(postId, clickedButton, chart);


        pendingActions.add("vote:" + postId + ":" + clickedButton + ":" + chart.toString());
    }

    public void recordLike(int postId, boolean liked) {
        onLikeChanged(postId, liked);


        pendingActions.add("like:" + postId + ":" + liked);
    }

    @Override
    public void finish() {
        // setResult has to be called before super.finish for the result to reach the caller. An
        // empty list is still sent, so a caller that checks only for the "actions" extra always
        // finds it.
        Intent resultData = new Intent();

        resultData.putExtra("actions", pendingActions);
        setResult(7659, resultData);

        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code, or with no data, fall straight through to super.
        if(requestCode == 7669 && data != null && data.hasExtra("actions")) {
            // This local list is the child's list and shadows the field. The record calls below
            // append each replayed entry to this screen's own field.
            ArrayList<String> pendingActions = (ArrayList<String>) data.getSerializableExtra("actions");

            for(String pendingAction : pendingActions) {
                if(pendingAction.startsWith("like")) {
                    // Worked parse of "like:42:true": the first colon is at 4, so postIdStart is
                    // 5. The next colon is at 7, so likedStart is 8. That gives postId "42" from
                    // substring(5,7) and liked "true" from substring(8).
                    int postIdStart = pendingAction.indexOf(":") + 1;

                    int likedStart = pendingAction.indexOf(":", postIdStart) + 1;

                    int postId = Integer.parseInt(pendingAction.substring(postIdStart, likedStart - 1));
                    boolean liked = Boolean.parseBoolean(pendingAction.substring(likedStart));

                    recordLike(postId, liked);
                }

                else if(pendingAction.startsWith("vote")) {
                    // "vote:<postId>:<button>:<chart>" is split at the first three colons only.
                    // The chart is everything after the third colon, so it may contain colons of
                    // its own.
                    int postIdStart = pendingAction.indexOf(":") + 1;

                    int buttonStart = pendingAction.indexOf(":", postIdStart) + 1;

                    int chartStart = pendingAction.indexOf(":", buttonStart) + 1;

                    int postId = Integer.parseInt(pendingAction.substring(postIdStart, buttonStart - 1));
                    int buttonClicked = Integer.parseInt(pendingAction.substring(buttonStart, chartStart - 1));
                    IntegerList chart = new IntegerList(pendingAction.substring(chartStart));

                    recordVote(postId, buttonClicked, chart);
                }

                else if(pendingAction.startsWith("comments")) {
                    int postIdStart = pendingAction.indexOf(":") + 1;

                    int commentsStart = pendingAction.indexOf(":", postIdStart) + 1;

                    int postId = Integer.parseInt(pendingAction.substring(postIdStart, commentsStart - 1));
                    int totalComments = Integer.parseInt(pendingAction.substring(commentsStart));

                    recordComments(postId, totalComments);
                }

                else if(pendingAction.startsWith("follow")) {
                    // "follow:<name>:<isFollowing>:<id>" takes the name as the text between the
                    // first two colons.
                    int nameStart = pendingAction.indexOf(":") + 1;

                    int isFollowingStart = pendingAction.indexOf(":", nameStart) + 1;

                    int idStart = pendingAction.indexOf(":", isFollowingStart) + 1;

                    String name = pendingAction.substring(nameStart, isFollowingStart - 1);
                    boolean isFollowing = Boolean.parseBoolean(pendingAction.substring(isFollowingStart, idStart - 1));
                    int id = Integer.parseInt(pendingAction.substring(idStart));

                    recordFollow(name, isFollowing, id);
                }

                else if(pendingAction.startsWith("delete")) {
                    // A false flag shows the post-deleted snackbar. Its text view is looked up by
                    // the snackbar_text id so it can be recoloured white.
                    boolean isCommentDelete = Boolean.parseBoolean(pendingAction.substring(pendingAction.indexOf(":") + 1));

                    if(!isCommentDelete) {
                        Snackbar snackbar = Snackbar.make(rootView, getString(R.string.post_delete_complete), Snackbar.LENGTH_LONG);

                        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.white));

                        snackbar.show();
                    }

                    // The delete is re-recorded with true, whatever flag was received. The screen
                    // before this one therefore treats it as a true-flag delete and does not show
                    // the snackbar again.
                    recordDelete(true);
                }
            }
        }

        // Called after the replay, so the base class still receives every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void setDeleteListener(OnDeletedListener onDeleted) {
        this.deleteListener = onDeleted;
    }

    public interface OnDeletedListener {
        void onDeleted();
    }

    public void recordFollow(String username, boolean isFollowing, int userId) {
        onFollowChanged(username, isFollowing, userId);


        // The username sits between two colons, so the replay parser reads it only up to the first
        // colon after "follow:".
        pendingActions.add("follow:" + username + ":" + isFollowing + ":" + userId);
    }

    public void recordComments(int postId, int totalComments) {
        updateComments(postId, totalComments);


        // Entries are stored as "comments:<postId>:<total>". updateComments is the subclass hook,
        // and it runs before the entry is stored.
        pendingActions.add("comments:" + postId + ":" + totalComments);
    }
}
