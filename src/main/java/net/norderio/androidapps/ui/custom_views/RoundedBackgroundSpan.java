/*
 * ReplacementSpan that draws its text range on a rounded rectangle. getSize reserves the width,
 * and draw paints the rectangle and then the text over it. Colours, paddings, vertical offsets,
 * margins and corner radii are all fixed at construction.
 */
package net.norderio.androidapps.ui.custom_views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

public class RoundedBackgroundSpan extends ReplacementSpan {

    private final int backgroundColor;
    private final int textColor;
    private final int paddingStart;
    private final int paddingEnd;
    private final int topOffset;
    private final int bottomOffset;
    private final int marginStart;
    private final int marginEnd;
    private final float radiusX;
    private final float radiusY;

    public RoundedBackgroundSpan(int backgroundColor, int textColor, int paddingStart, int paddingEnd, int topOffset, int bottomOffset, int marginStart, int marginEnd, float radiusX, float radiusY) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.paddingStart = paddingStart;
        this.paddingEnd = paddingEnd;
        this.topOffset = topOffset;
        this.bottomOffset = bottomOffset;
        this.marginStart = marginStart;
        this.marginEnd = marginEnd;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
    }

    /**
     * Width is the margins plus the paddings plus the text width. For example, 40 px of text with
     * margins of 4 and paddings of 8 gives 64. The font metrics are not changed, so line height
     * stays that of the text.
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
        float textSize = paint.measureText(text.subSequence(start, end).toString());
        return (int) (marginStart + paddingStart + textSize + paddingEnd + marginEnd);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        float textSize = paint.measureText(text.subSequence(start, end).toString());

        // The rectangle starts after marginStart and ends after the text plus both paddings,
        // leaving marginEnd as an empty gap. Its top is the line top raised by topOffset and
        // adjusted by the font's ascent minus its top, and its bottom is the line bottom plus
        // bottomOffset.
        RectF rect = new RectF(x + marginStart,
                top - topOffset - paint.getFontMetricsInt().top + paint.getFontMetricsInt().ascent, x + marginStart + textSize + paddingStart + paddingEnd,
                bottom + bottomOffset);
        // The same paint draws both passes, so its colour is switched to the background colour
        // first and to the text colour second.
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, radiusX, radiusY, paint);
        paint.setColor(textColor);
        // The text starts after marginStart and paddingStart, with the baseline raised by half the
        // font's descent.
        canvas.drawText(text, start, end, x + marginStart + paddingStart, y - paint.getFontMetricsInt().descent/2, paint);
    }
}
