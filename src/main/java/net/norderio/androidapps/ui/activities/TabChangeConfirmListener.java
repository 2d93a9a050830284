/*
 * Handles OK in the tab-change dialog by switching NewPostActivity to the tab stored in the
 * TabClickListener that opened it.
 */
package net.norderio.androidapps.ui.activities;

import android.content.DialogInterface;

class TabChangeConfirmListener implements DialogInterface.OnClickListener {

    final TabClickListener tabClickListener;

    TabChangeConfirmListener(TabClickListener tabClickListener) {
        this.tabClickListener = tabClickListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

        tabClickListener.activity.selectTab(tabClickListener.tabIndex);
    }
}
