/*
 * TextView that uses fonts loaded from assets, whose paths come from the ttf_font_bold and
 * ttf_font_regular string resources. At construction it picks the bold font if the typeface from
 * attributes is bold, and the regular font otherwise. Each typeface is loaded on first use and
 * cached in static fields shared by every instance.
 */
package net.norderio.androidapps.ui.custom_views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.melvero.recetasdecocina.R;

public class TextViewTTF extends AppCompatTextView {

    /**
     * Static caches: the first context that needs a style loads it, and later instances reuse the
     * same Typeface.
     */
    private static Typeface boldTypeface;
    private static Typeface regularTypeface;

    public TextViewTTF(Context context) {
        super(context);
        applyFontForStyle(context);
    }

    public TextViewTTF(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFontForStyle(context);
    }

    public TextViewTTF(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFontForStyle(context);
    }

    private void applyFontForStyle(Context context) {
        // A null typeface, for example with no style attributes, falls through to the regular
        // font.
        if (getTypeface() != null && getTypeface().isBold()) {
            setBold(context);
        } else {
            setNormal(context);
        }
    }

    /**
     * Replaces the whole typeface, so it can switch an existing view's style after construction.
     */
    public void setBold(Context context) {
        if(boldTypeface == null){
            boldTypeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.ttf_font_bold));
        }
        setTypeface(boldTypeface);
    }

    public void setNormal(Context context) {
        if(regularTypeface == null){
            regularTypeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.ttf_font_regular));
        }
        setTypeface(regularTypeface);
    }

}
