/*
 * Click handler for the suggested-friends search button. It asks the fragment's LocationPresenter
 * for a location and passes a callback that reaches the fragment through this listener's field.
 */
package net.norderio.androidapps.viewholders;

import android.view.View;

import net.norderio.androidapps.ui.fragments.PostListFragment;

class LocationClickListener implements View.OnClickListener {

    final PostListFragment fragment;

    LocationClickListener(SuggestedFriendsHolder suggestedFriendsHolder, PostListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.getLocationPresenter().requestLocation(new SuggestedFriendsLocationCallback(this));
    }
}
