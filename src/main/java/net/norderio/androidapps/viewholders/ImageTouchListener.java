/*
 * Touch listener for a full post's image that forwards every event to a GestureDetector backed by
 * DoubleTapListener. Its holder, fragment and post fields are package-visible so the double-tap
 * handler can reach them.
 */
package net.norderio.androidapps.viewholders;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import net.norderio.androidapps.definition.Post2;
import net.norderio.androidapps.ui.fragments.FullPostFragment;

class ImageTouchListener implements View.OnTouchListener {
    final AbstractFullPostHolder holder;
    final FullPostFragment fragment;
    final Post2 post;
    private final GestureDetector gestureDetector;

    ImageTouchListener(AbstractFullPostHolder holder, FullPostFragment fragment, Post2 post) {
        this.holder = holder;
        this.fragment = fragment;
        this.post = post;
        gestureDetector = new GestureDetector(this.holder.itemView.getContext(), new DoubleTapListener(this));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true claims the whole gesture, which GestureDetector needs in order to see the
        // second tap.
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
