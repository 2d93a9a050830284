// Stand-in for org.buffer's BufferTextInputLayout (not served): the Material TextInputLayout with
// the one extra member the app calls.
package org.buffer.android.buffertextinputlayout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputLayout;

public class BufferTextInputLayout extends TextInputLayout {

    public BufferTextInputLayout(Context context) {
        super(context);
    }

    public BufferTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BufferTextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Colours the resting hint and the box outline.
     */
    public void setHintBordersColor(int color) {
        setDefaultHintTextColor(ColorStateList.valueOf(color));
        setBoxStrokeColor(color);
    }
}
