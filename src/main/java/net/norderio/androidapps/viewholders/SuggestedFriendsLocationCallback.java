/*
 * Receives the result of the location request started by LocationClickListener and passes a
 * received location to that listener's fragment. A location error is ignored.
 */
package net.norderio.androidapps.viewholders;

import android.location.Location;

import net.norderio.androidapps.presenter.LocationPresenter;

class SuggestedFriendsLocationCallback implements LocationPresenter.LocationCallback {
    final LocationClickListener clickListener;

    SuggestedFriendsLocationCallback(LocationClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onError() {

    }

    @Override
    public void onLocation(Location location) {
        clickListener.fragment.onLocationReceived(location);
    }
}
