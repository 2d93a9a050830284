/*
 * Turns a double tap on a full post's image into a like through the fragment, skipping it while
 * the post is already being liked. Returning true marks the double tap as handled.
 */
package net.norderio.androidapps.viewholders;

import android.view.GestureDetector;
import android.view.MotionEvent;

class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
    final ImageTouchListener imageTouchListener;

    DoubleTapListener(ImageTouchListener imageTouchListener) {
        this.imageTouchListener = imageTouchListener;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (imageTouchListener.fragment != null && !imageTouchListener.post.isLiking()) {
            imageTouchListener.fragment.onLikeClick(0, imageTouchListener.holder);
        }
        return true;
    }
}
