/*
 * A horizontal row of brush-size circles that can be touched, one for each entry in SIZES. Layout
 * uses dp values multiplied by the display density. Drawing, measuring and hit-testing each
 * compute circle positions separately, so they must be changed together. A touch inside a circle's
 * hit range selects it, redraws the view and reports the size to the listener in pixels.
 */
package net.norderio.androidapps.ui.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.melvero.recetasdecocina.R;

public class BrushSizePickerView extends View {

    //Sizes in dp
    public static final int[] SIZES = {4, 8, 12, 16, 20};

    private Paint paint;

    /**
     * The index into SIZES of the highlighted circle. It starts at 0, the smallest size.
     */
    private int selectedIndex = 0;
    private int disabledColor;
    private int iconColor;
    private OnSizeSelectedListener listener;

    public BrushSizePickerView(Context context) {
        super(context);
        initColors(context);
    }

    public BrushSizePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColors(context);
    }

    public BrushSizePickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initColors(context);
    }

    private void initColors(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        disabledColor = ContextCompat.getColor(context, R.color.colorDisabled);
        iconColor = ContextCompat.getColor(context, R.color.icon);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Despite its name, sp holds the display density, which is the dp-to-pixel factor.
        float sp = this.getContext().getResources().getDisplayMetrics().density;

        int offset = 0;

        for(int i = 0; i < SIZES.length; i++) {

            //Move to the center of this circle
            offset += SIZES[i] / 2 + 11;

            //Circle border
            paint.setColor(selectedIndex == i ? iconColor : disabledColor);
            // The outer circle is 6 dp larger in radius than the white inner circle, which leaves
            // a coloured ring. Centres move right by size/2 + 11 dp on each side of a circle: 13
            // dp for the first circle, then 26 + 2 + 11 = 39 dp for the second.
            canvas.drawCircle(offset * sp, canvas.getHeight() / 2, (SIZES[i] / 2 + 6) * sp, paint);

            //Circle inside
            paint.setColor(Color.WHITE);
            canvas.drawCircle(offset * sp, canvas.getHeight() / 2, SIZES[i] / 2 * sp, paint);

            //Account offset for next circle
            offset += SIZES[i] / 2 + 11;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float sp = this.getContext().getResources().getDisplayMetrics().density;

        // Desired width is 8 dp plus (size + 22) dp for each circle. That is 8 + 60 + 5 × 22 = 178
        // dp, with a fixed height of 36 dp. The measure specs passed in are ignored.
        int widthDesired = 0;

        //Add margins
        widthDesired += 8;

        //Add the width of each circle
        for(int i = 0; i < SIZES.length; i++) {
            widthDesired += SIZES[i] + 6 + 16;
        }

        setMeasuredDimension((int)(widthDesired * sp),(int)(36 * sp));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float sp = this.getContext().getResources().getDisplayMetrics().density;

        float x = event.getX();

        float offset = 8;

        for(int i = 0; i < SIZES.length; i++) {

            // Each hit range starts 8 dp in and spans size + 6 dp. The next range starts size + 22
            // dp further on, so the first range is 8–18 dp and the second is 30–44 dp.
            float edgeOffset = offset + SIZES[i] + 6;

            if(x > offset * sp && x < edgeOffset * sp) {

                selectedIndex = i;

                //Notify listener of size change
                if(listener != null) {
                    // The size is converted to pixels and truncated. Index 2 on a density-2 screen
                    // reports 24.
                    listener.onSizeSelected((int) (sp * SIZES[selectedIndex]));
                }

                this.invalidate();

                return true;
            }

            //Margins between circles
            offset += SIZES[i] + 6 + 16;
        }

        return false;
    }

    public void setListener(OnSizeSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnSizeSelectedListener {
        //Size in px
        void onSizeSelected(int newBrushSize);
    }
}
