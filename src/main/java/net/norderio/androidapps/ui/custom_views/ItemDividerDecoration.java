/*
 * Draws the separator drawable below each visible RecyclerView child except the last, spanning the
 * parent's width inside its left and right padding. Only the drawing is overridden; item offsets
 * are left to the inherited DividerItemDecoration behaviour.
 */
package net.norderio.androidapps.ui.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.melvero.recetasdecocina.R;

public class ItemDividerDecoration extends DividerItemDecoration {

    private final Drawable divider;

    public ItemDividerDecoration(Context context) {
        super(context, DividerItemDecoration.VERTICAL);

        divider = ContextCompat.getDrawable(context, R.drawable.separator);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int dividerLeft = parent.getPaddingLeft();
        int dividerRight = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        // Stopping at childCount - 1 skips the last visible child. With zero or one child, nothing
        // is drawn.
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Each divider starts below the child's bottom margin, and its height is the
            // drawable's intrinsic height.
            int dividerTop = child.getBottom() + params.bottomMargin;
            int dividerBottom = dividerTop + divider.getIntrinsicHeight();

            divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
            divider.draw(c);
        }
    }
}
