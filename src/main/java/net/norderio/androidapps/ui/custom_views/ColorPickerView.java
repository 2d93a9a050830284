/*
 * A horizontal palette of colour circles that can be touched, 34 dp per slot, optionally preceded
 * by an eraser slot. The showEraser styleable attribute decides whether slot 0 is the eraser. That
 * shifts how slots map to COLORS indices in drawing, measuring and hit-testing alike. A touch
 * selects a slot, redraws the view and calls the listener with either the colour or an eraser
 * event.
 */
package net.norderio.androidapps.ui.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.melvero.recetasdecocina.R;

public class ColorPickerView extends View {

    /**
     * Index 0 is never drawn as a circle, because the drawing loop starts at 1. Selecting index 0
     * means the eraser.
     */
    public static final int[] COLORS = {0x00000000,
            0xffeeeeee, 0xffa9a9a9, 0xff000000, 0xffeeee00,
            0xffffa500, 0xffff1493, 0xffee0000, 0xff8b4513,
            0xff00ee00, 0xff00ffff, 0xff0000ee, 0xff8a2be2};

    /**
     * Index into COLORS, where 0 means the eraser. The default of 1 preselects the first colour.
     */
    private int selectedIndex = 1;

    private Paint paint;
    private int iconColor;
    private OnColorSelectedListener listener;
    private boolean showEraser = false;

    public ColorPickerView(Context context) {
        super(context);
        initFromAttributes(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFromAttributes(context, attrs);
    }

    private void initFromAttributes(Context context, AttributeSet attrs) {
        iconColor = ContextCompat.getColor(context, R.color.icon);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ColorPickerView, 0, 0);
        try {
            // Reads the first attribute of the ColorPickerView styleable by position, and falls
            // back to no eraser when the attribute is absent.
            showEraser = a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float sp = this.getContext().getResources().getDisplayMetrics().density;

        if(showEraser) {
            //Draw eraser icon

            VectorDrawableCompat eraserIcon = VectorDrawableCompat.create(getResources(), R.drawable.icon_eraser, null);

            //Change color according to whether eraser is selected
            if(selectedIndex == 0) {
                // The icon is only tinted when selected. Otherwise it keeps the drawable's own
                // colours, and a new copy is created on each draw.
                eraserIcon.setTint(iconColor);
            }

            int size = 26;

            eraserIcon.setBounds((int) (6 * sp), (int) (6 * sp), (int) ((size + 6) * sp), (int) ((size + 6) * sp));

            eraserIcon.draw(canvas);
        }

        for(int i = 1; i < COLORS.length; i++) {

            //Fill of color selection circle. For eraser, idx is one higher than color index (which starts at 1)
            if(selectedIndex == i) {
                paint.setColor(iconColor);
                // The slot is i with the eraser shown, or i − 1 without it. Centres are at slot ×
                // 34 + 20 dp. The highlight ring is a 14 dp circle drawn before the 10 dp colour
                // circle, which leaves 4 dp visible around it.
                canvas.drawCircle(
                        (((showEraser ? i : i - 1) * 34) + 20) * sp,
                        canvas.getHeight() / 2, 14 * sp, paint);
            }

            //Actual color
            paint.setColor(COLORS[i]);
            canvas.drawCircle(
                    (((showEraser ? i : i - 1) * 34) + 20) * sp,
                    canvas.getHeight() / 2, 10 * sp, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        float sp = this.getContext().getResources().getDisplayMetrics().density;
        int colors = (showEraser ? COLORS.length : COLORS.length - 1);
        // Width is slots × 34 dp, converted to pixels, plus 6 px that is not scaled by density.
        // That is 13 slots with the eraser and 12 without, at a fixed height of 40 dp.
        setMeasuredDimension((int)(colors * 34 * sp + 6),(int)(40 * sp));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float sp = this.getContext().getResources().getDisplayMetrics().density;

        float x = event.getX();

        for(int i = 0; i < (showEraser ? COLORS.length : COLORS.length - 1); i++) {
            // Slot i covers i×34 to (i+1)×34 dp. Without the eraser, a touch at 40 dp falls in
            // slot 1, which selects COLORS[2].
            if(x > (i * 34 * sp) && x < ((i + 1) * 34) * sp) {

                // Slot numbers turn back into COLORS indices by adding 1 when there is no eraser.
                selectedIndex = (showEraser ? i : i + 1);

                if(listener != null) {
                    //Eraser selected
                    if(showEraser && i == 0) {
                        // The eraser is reported without a colour. Every other slot passes its
                        // ARGB value from COLORS.
                        listener.onEraserSelected();
                    }

                    else {
                        listener.onColorSelected(COLORS[selectedIndex]);
                    }
                }

                this.invalidate();

                return true;
            }
        }

        return false;
    }

    public void setListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int newColor);
        void onEraserSelected();
    }
}
