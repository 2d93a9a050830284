package net.norderio.androidapps.viewholders;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;

/**
 * A slide that tells a double tap from a tap, as the single pictures' touch listeners do. The
 * slider library reports taps alone, so the slide's touches go to a gesture detector: a confirmed
 * tap calls onSliderClick and a double tap onSliderDoubleClick.
 */
class DoubleTapSliderView extends DefaultSliderView {

    interface OnSliderDoubleClickListener extends BaseSliderView.OnSliderClickListener {
        void onSliderDoubleClick(BaseSliderView slider);
    }

    DoubleTapSliderView(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        View view = super.getView();
        final GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                mOnSliderClickListener.onSliderClick(DoubleTapSliderView.this);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                ((OnSliderDoubleClickListener) mOnSliderClickListener).onSliderDoubleClick(DoubleTapSliderView.this);
                return true;
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes every event, so the detector sees the whole gesture; a swipe still
                // goes to the slider, which takes it over.
                detector.onTouchEvent(event);
                return true;
            }
        });
        return view;
    }
}
