/*
 * Handles a click on one NewPostActivity tab. When the current draft is saved it switches tabs at
 * once; otherwise it shows a non-cancellable dialog. OK in that dialog goes to
 * TabChangeConfirmListener, and cancel simply closes it.
 */
package net.norderio.androidapps.ui.activities;

import android.app.AlertDialog;
import android.view.View;

import com.melvero.recetasdecocina.R;

class TabClickListener implements View.OnClickListener {

    final int tabIndex;
    final NewPostActivity activity;

    TabClickListener(NewPostActivity activity, int index) {
        this.activity = activity;
        this.tabIndex = index;
    }

    @Override
    public void onClick(View view) {

        // selectTab clears the current draft, so the switch happens without asking only when that
        // draft is already saved.
        if (activity.fragments[activity.currentTab].getDraft().isSaved()) {
            activity.selectTab(tabIndex);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity.rootView.getContext())
                    .setMessage(R.string.alert_change_tab)
                    .setCancelable(false)
                    .setPositiveButton(R.string.generic_ok, new TabChangeConfirmListener(this))
                    .setNegativeButton(R.string.generic_cancel, null);
            builder.show();
        }


    }


}
