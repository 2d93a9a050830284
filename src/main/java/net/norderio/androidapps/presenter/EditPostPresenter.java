/*
 * Sends an edited post's title and body to the server through an UpdatePost task and routes the
 * result back to the edit screen. submit keeps the task in the inherited task field and shows a
 * progress dialog. Each callback dismisses that dialog and resets the task field, then either
 * reports errors on the form or shows the badges and points that were earned.
 */
package net.norderio.androidapps.presenter;

import java.util.ArrayList;

import androidx.collection.SimpleArrayMap;

import com.melvero.recetasdecocina.R;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.data.net.content.UpdatePost;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.ui.activities.EditPostActivity;
import net.norderio.androidapps.util.ProgressHelper;

public class EditPostPresenter extends AsyncPresenter implements UpdatePost.UpdatePostCallback {
    private final EditPostActivity activity;
    private final int postId;

    public EditPostPresenter(EditPostActivity activity, int id) {
        this.activity = activity;
        this.postId = id;
    }

    @Override
    public void loadData() {
    }

    /**
     * The running task is held in the inherited field, and both callbacks set it back to null when
     * the request ends.
     */
    public void submit(String title, String body) {
        task = new UpdatePost(this, postId, title, body);
        task.execute();
        ProgressHelper.showProgressDialog(activity, R.string.generic_sending);

        AppApplication.trackEvent("Post", "Main", "Edit");
    }

    @Override
    public void onFieldErrors(SimpleArrayMap<String, String> errors) {
        ProgressHelper.dismissProgressDialog();
        task = null;

        // Only the keys "title" and "description" are shown next to a form field. Every other key
        // becomes a plain error text, one call per entry.
        for (int i = 0; i < errors.size(); i++) {
            if (errors.keyAt(i).equals("title") || errors.keyAt(i).equals("description")) {
                activity.showFieldError(errors.keyAt(i), errors.valueAt(i));
            } else {
                activity.showErrorText(errors.valueAt(i));
            }
        }
    }

    @Override
    public void onUpdated(ArrayList<Badge> badges, Points points) {
        ProgressHelper.dismissProgressDialog();
        activity.getMedalDialogController().showMedals(badges, points);

        task = null;
    }

}
