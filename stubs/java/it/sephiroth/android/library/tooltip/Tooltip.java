// Stand-in for it.sephiroth's android tooltip library (not served): only the members the app
// calls. The tooltip is a small text bubble laid over the activity's content next to its anchor.
package it.sephiroth.android.library.tooltip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class Tooltip {

    public enum Gravity {
        LEFT, RIGHT, TOP, BOTTOM, CENTER
    }

    public interface TooltipView {
        void show();

        void hide();

        void remove();

        boolean isShown();
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipTextView(context, builder);
    }

    public static class Builder {
        View view;
        Point point;
        Gravity gravity = Gravity.CENTER;
        CharSequence text;
        int maxWidth = -1;
        boolean withArrow;
        Typeface typeface;
        int styleId;

        public Builder() {
        }

        public Builder anchor(View view, Gravity gravity) {
            this.view = view;
            this.gravity = gravity;
            return this;
        }

        public Builder anchor(Point point, Gravity gravity) {
            this.point = new Point(point);
            this.gravity = gravity;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder withArrow(boolean withArrow) {
            this.withArrow = withArrow;
            return this;
        }

        public Builder typeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        /**
         * Only returns the builder here, so the setters still change it after build; the library
         * marks the builder as completed and throws if it is changed later.
         */
        public Builder build() {
            return this;
        }
    }

    private static class TooltipTextView extends TextView implements TooltipView {
        private final Builder builder;
        private final int arrowSize;

        TooltipTextView(Context context, Builder builder) {
            super(context, null, 0, builder.styleId);
            this.builder = builder;
            float density = context.getResources().getDisplayMetrics().density;
            arrowSize = builder.withArrow ? (int) (8 * density) : 0;
            int padding = (int) (8 * density);

            // The style may bring its own background and text colour; otherwise a dark bubble.
            if (getBackground() == null) {
                setBackground(new BubbleDrawable(0xEE323232, builder.gravity, arrowSize, 4 * density));
                setTextColor(0xFFFFFFFF);
            }
            setPadding(padding + side(Gravity.RIGHT), padding + side(Gravity.BOTTOM),
                    padding + side(Gravity.LEFT), padding + side(Gravity.TOP));
            if (builder.maxWidth > 0)
                setMaxWidth(builder.maxWidth);
            if (builder.typeface != null)
                setTypeface(builder.typeface);
            setText(builder.text);
            setVisibility(GONE);
        }

        /**
         * Room for the arrow on the side of the bubble that faces the anchor.
         */
        private int side(Gravity bubbleSide) {
            return builder.gravity == bubbleSide ? arrowSize : 0;
        }

        @Override
        public void show() {
            if (getParent() == null) {
                if (!(getContext() instanceof Activity))
                    return;
                ViewGroup content = ((Activity) getContext()).findViewById(android.R.id.content);
                if (content == null)
                    return;
                content.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            setVisibility(VISIBLE);
            bringToFront();
            place();
            // Placed again once the screen has been laid out.
            post(new Runnable() {
                @Override
                public void run() {
                    place();
                }
            });
        }

        @Override
        public void hide() {
            setVisibility(GONE);
        }

        @Override
        public void remove() {
            hide();
            if (getParent() != null)
                ((ViewGroup) getParent()).removeView(this);
        }

        private void place() {
            if (getParent() == null)
                return;
            View parent = (View) getParent();
            int widthSpec = builder.maxWidth > 0
                    ? MeasureSpec.makeMeasureSpec(builder.maxWidth, MeasureSpec.AT_MOST)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = getMeasuredWidth();
            int h = getMeasuredHeight();

            // Anchor point on screen: the given point, or the anchor view's side named by gravity.
            int px;
            int py;
            if (builder.point != null) {
                px = builder.point.x;
                py = builder.point.y;
            } else if (builder.view != null) {
                int[] loc = new int[2];
                builder.view.getLocationOnScreen(loc);
                int vw = builder.view.getWidth();
                int vh = builder.view.getHeight();
                switch (builder.gravity) {
                    case LEFT: px = loc[0]; py = loc[1] + vh / 2; break;
                    case RIGHT: px = loc[0] + vw; py = loc[1] + vh / 2; break;
                    case TOP: px = loc[0] + vw / 2; py = loc[1]; break;
                    case BOTTOM: px = loc[0] + vw / 2; py = loc[1] + vh; break;
                    default: px = loc[0] + vw / 2; py = loc[1] + vh / 2; break;
                }
            } else {
                return;
            }

            int x;
            int y;
            // The bubble always goes on the requested side, even when that side runs off the
            // screen; the library can move the tooltip to another side or fit it within the screen
            // when it does not fit.
            switch (builder.gravity) {
                case LEFT: x = px - w; y = py - h / 2; break;
                case RIGHT: x = px; y = py - h / 2; break;
                case TOP: x = px - w / 2; y = py - h; break;
                case BOTTOM: x = px - w / 2; y = py; break;
                default: x = px - w / 2; y = py - h / 2; break;
            }
            int[] parentLoc = new int[2];
            parent.getLocationOnScreen(parentLoc);
            setTranslationX(x - parentLoc[0]);
            setTranslationY(y - parentLoc[1]);
        }
    }

    /**
     * Rounded box with a small triangle pointing from the bubble towards its anchor.
     */
    private static class BubbleDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Gravity gravity;
        private final int arrow;
        private final float radius;

        BubbleDrawable(int color, Gravity gravity, int arrow, float radius) {
            paint.setColor(color);
            this.gravity = gravity;
            this.arrow = arrow;
            this.radius = radius;
        }

        @Override
        public void draw(Canvas canvas) {
            RectF box = new RectF(getBounds());
            Path path = new Path();
            float cx = box.centerX();
            float cy = box.centerY();
            switch (gravity) {
                case LEFT:
                    box.right -= arrow;
                    path.moveTo(box.right, cy - arrow);
                    path.lineTo(box.right + arrow, cy);
                    path.lineTo(box.right, cy + arrow);
                    break;
                case RIGHT:
                    box.left += arrow;
                    path.moveTo(box.left, cy - arrow);
                    path.lineTo(box.left - arrow, cy);
                    path.lineTo(box.left, cy + arrow);
                    break;
                case TOP:
                    box.bottom -= arrow;
                    path.moveTo(cx - arrow, box.bottom);
                    path.lineTo(cx, box.bottom + arrow);
                    path.lineTo(cx + arrow, box.bottom);
                    break;
                case BOTTOM:
                    box.top += arrow;
                    path.moveTo(cx - arrow, box.top);
                    path.lineTo(cx, box.top - arrow);
                    path.lineTo(cx + arrow, box.top);
                    break;
                default:
                    break;
            }
            canvas.drawRoundRect(box, radius, radius, paint);
            if (arrow > 0 && gravity != Gravity.CENTER) {
                path.close();
                canvas.drawPath(path, paint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
