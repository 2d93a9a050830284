/*
 * Leading-margin span that draws a number label such as "3. " before a paragraph. It reserves a
 * margin equal to the label's width as measured with the paint passed to the constructor.
 */
package net.norderio.androidapps.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.LeadingMarginSpan;

public class NumberedSpan implements LeadingMarginSpan {

    private final String label;
    private final int labelWidth;

    public NumberedSpan(TextPaint p, int num) {
        label = Integer.toString(num).concat(". ");
        labelWidth = (int) p.measureText(label);
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return labelWidth;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top,
                                  int baseline, int bottom, CharSequence text, int start, int end,
                                  boolean first, Layout layout) {
        // Drawn only on the line where the span starts, so wrapped lines keep the indent without
        // repeating the number.
        if (text instanceof Spanned && ((Spanned) text).getSpanStart(this) == start)
            c.drawText(label, x, baseline, p);
    }
}
