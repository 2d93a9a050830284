/*
 * ImageView whose measured height is its measured width times a ratio. The ratio comes from
 * attribute 0 of the RatioImageView styleable, defaulting to 1, or from setRatio. A ratio of -1
 * keeps the height from the normal measurement.
 */
package net.norderio.androidapps.ui.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import net.norderio.androidapps.AppStyleables;

public class RatioImageView extends AppCompatImageView {

    private float ratio = 1;

    public RatioImageView(Context context) {
        super(context);
    }

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads index 0 of the styleable, falling back to 1.0 (a square view). The finally block
        // recycles the TypedArray even if the read throws.
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, AppStyleables.RatioImageView, 0, 0);
        try {
            ratio = a.getFloat(0, 1.0f);
        } finally {
            a.recycle();
        }
    }

    public RatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, AppStyleables.RatioImageView, 0, 0);
        try {
            ratio = a.getFloat(0, 1.0f);
        } finally {
            a.recycle();
        }
    }

    /**
     * -1 is the sentinel that onMeasure checks to keep the measured height; setRatio(-1) has the
     * same effect.
     */
    public void useMeasuredHeight() {
        this.ratio = -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int newWidth = this.getMeasuredWidth();
        int newHeight;
        // For example, width 300 px and ratio 0.75 give a height of 225 px; the int cast truncates
        // any fraction.
        if(ratio != -1)
            newHeight = (int) (newWidth * ratio);
        else
            newHeight = this.getMeasuredHeight();

        setMeasuredDimension(newWidth, newHeight);
    }

    /**
     * Only the field changes; the new ratio applies at the next measure pass.
     */
    public void setRatio(float ratio) {
        this.ratio = ratio;
    }
}
