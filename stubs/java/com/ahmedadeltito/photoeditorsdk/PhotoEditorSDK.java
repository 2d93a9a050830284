// Stand-in for ahmedadeltito's PhotoEditorSDK (com.ahmedadeltito:photoeditorsdk, not served): puts
// texts and images over the photo, where they can be dragged, or dropped on the delete view to
// remove them; drives the brush view; saves the whole composition to a Uri.
package com.ahmedadeltito.photoeditorsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PhotoEditorSDK {

    private final Context context;
    private final RelativeLayout parentView;
    private final View deleteView;
    private final BrushDrawingView brushDrawingView;
    private final List<View> addedViews = new ArrayList<>();
    private OnPhotoEditorSDKListener onPhotoEditorSDKListener;

    private PhotoEditorSDK(PhotoEditorSDKBuilder builder) {
        this.context = builder.context;
        this.parentView = builder.parentView;
        this.deleteView = builder.deleteView;
        this.brushDrawingView = builder.brushDrawingView;
    }

    public void setOnPhotoEditorSDKListener(OnPhotoEditorSDKListener onPhotoEditorSDKListener) {
        this.onPhotoEditorSDKListener = onPhotoEditorSDKListener;
    }

    /**
     * Adds the image (a sticker) in the middle of the photo, inside its own RelativeLayout.
     */
    public void addImage(Bitmap desiredImage) {
        RelativeLayout imageRootView = new RelativeLayout(context);
        ImageView image = new ImageView(context);
        image.setImageBitmap(desiredImage);
        imageRootView.addView(image);
        addViewToParent(imageRootView, ViewType.IMAGE);
    }

    public void addText(String text, int colorCodeTextView) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(colorCodeTextView);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        addViewToParent(textView, ViewType.TEXT);
    }

    private void addViewToParent(View view, ViewType viewType) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        parentView.addView(view, params);
        view.setOnTouchListener(new DragListener(viewType));
        addedViews.add(view);
        if (onPhotoEditorSDKListener != null)
            onPhotoEditorSDKListener.onAddViewListener(viewType, addedViews.size());
    }

    public void setBrushDrawingMode(boolean brushDrawingMode) {
        if (brushDrawingView != null)
            brushDrawingView.setBrushDrawingMode(brushDrawingMode);
    }

    public void setBrushSize(float size) {
        if (brushDrawingView != null)
            brushDrawingView.setBrushSize(size);
    }

    public void setBrushColor(int color) {
        if (brushDrawingView != null)
            brushDrawingView.setBrushColor(color);
    }

    public void setBrushEraserSize(float brushEraserSize) {
        if (brushDrawingView != null)
            brushDrawingView.setBrushEraserSize(brushEraserSize);
    }

    public void setBrushEraserColor(int color) {
        if (brushDrawingView != null)
            brushDrawingView.setBrushEraserColor(color);
    }

    public void brushEraser() {
        if (brushDrawingView != null)
            brushDrawingView.brushEraser();
    }

    /**
     * Removes every added text and image and clears the brush strokes.
     */
    public void clearAllViews() {
        for (View view : addedViews) {
            parentView.removeView(view);
        }
        addedViews.clear();
        if (brushDrawingView != null)
            brushDrawingView.clearAll();
    }

    /**
     * Draws the parent view (photo, strokes, texts and images) into a JPEG written to the Uri.
     */
    public void saveImage(Uri uri) {
        if (parentView.getWidth() <= 0 || parentView.getHeight() <= 0)
            return;
        Bitmap bitmap = Bitmap.createBitmap(parentView.getWidth(), parentView.getHeight(), Bitmap.Config.ARGB_8888);
        parentView.draw(new Canvas(bitmap));
        try {
            OutputStream out = "file".equals(uri.getScheme()) ? new FileOutputStream(uri.getPath())
                    : context.getContentResolver().openOutputStream(uri);
            if (out != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
            }
        } catch (IOException ignored) {
        }
        bitmap.recycle();
    }

    /**
     * Moves the view with the finger. The delete view shows while dragging; releasing over it
     * removes the view.
     */
    private class DragListener implements View.OnTouchListener {

        private final ViewType viewType;
        private float lastX;
        private float lastY;

        DragListener(ViewType viewType) {
            this.viewType = viewType;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                    if (deleteView != null)
                        deleteView.setVisibility(View.VISIBLE);
                    if (onPhotoEditorSDKListener != null)
                        onPhotoEditorSDKListener.onStartViewChangeListener(viewType);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    view.setTranslationX(view.getTranslationX() + event.getRawX() - lastX);
                    view.setTranslationY(view.getTranslationY() + event.getRawY() - lastY);
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (deleteView != null) {
                        if (isOver(deleteView, event.getRawX(), event.getRawY())) {
                            parentView.removeView(view);
                            addedViews.remove(view);
                            if (onPhotoEditorSDKListener != null)
                                onPhotoEditorSDKListener.onRemoveViewListener(view, addedViews.size());
                        }
                        deleteView.setVisibility(View.GONE);
                    }
                    if (onPhotoEditorSDKListener != null)
                        onPhotoEditorSDKListener.onStopViewChangeListener(viewType);
                    return true;
            }
            return false;
        }

        private boolean isOver(View target, float rawX, float rawY) {
            int[] location = new int[2];
            target.getLocationOnScreen(location);
            Rect bounds = new Rect(location[0], location[1], location[0] + target.getWidth(), location[1] + target.getHeight());
            return bounds.contains((int) rawX, (int) rawY);
        }
    }

    public static class PhotoEditorSDKBuilder {

        private final Context context;
        private RelativeLayout parentView;
        private View imageView;
        private View deleteView;
        private BrushDrawingView brushDrawingView;

        public PhotoEditorSDKBuilder(Context context) {
            this.context = context;
        }

        public PhotoEditorSDKBuilder parentView(RelativeLayout parentView) {
            this.parentView = parentView;
            return this;
        }

        public PhotoEditorSDKBuilder childView(View imageView) {
            this.imageView = imageView;
            return this;
        }

        public PhotoEditorSDKBuilder deleteView(View deleteView) {
            this.deleteView = deleteView;
            return this;
        }

        public PhotoEditorSDKBuilder brushDrawingView(BrushDrawingView brushDrawingView) {
            this.brushDrawingView = brushDrawingView;
            return this;
        }

        public PhotoEditorSDK buildPhotoEditorSDK() {
            return new PhotoEditorSDK(this);
        }
    }
}
