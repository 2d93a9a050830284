// Stand-in for ahmedadeltito's PhotoEditorSDK (com.ahmedadeltito:photoeditorsdk, not served): a
// transparent view that draws finger strokes while drawing mode is on, or erases them.
package com.ahmedadeltito.photoeditorsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class BrushDrawingView extends View {

    private float brushSize = 25;
    private float brushEraserSize = 50;
    private int brushColor = Color.BLACK;
    private int brushEraserColor = Color.WHITE;
    private boolean brushDrawMode;
    private boolean eraser;

    private final Path drawPath = new Path();
    private final Paint drawPaint = new Paint();
    private Bitmap canvasBitmap;
    private Canvas drawCanvas;

    public BrushDrawingView(Context context) {
        this(context, null);
    }

    public BrushDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        drawPaint.setAntiAlias(true);
        drawPaint.setDither(true);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        refreshPaint();
    }

    private void refreshPaint() {
        if (eraser) {
            drawPaint.setStrokeWidth(brushEraserSize);
            drawPaint.setColor(brushEraserColor);
            drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            drawPaint.setStrokeWidth(brushSize);
            drawPaint.setColor(brushColor);
            drawPaint.setXfermode(null);
        }
    }

    public void setBrushDrawingMode(boolean brushDrawMode) {
        this.brushDrawMode = brushDrawMode;
        eraser = false;
        refreshPaint();
    }

    public void setBrushSize(float size) {
        brushSize = size;
        eraser = false;
        refreshPaint();
    }

    public void setBrushColor(int color) {
        brushColor = color;
        eraser = false;
        refreshPaint();
    }

    public void setBrushEraserSize(float brushEraserSize) {
        this.brushEraserSize = brushEraserSize;
        refreshPaint();
    }

    public void setBrushEraserColor(int color) {
        brushEraserColor = color;
        refreshPaint();
    }

    public void brushEraser() {
        eraser = true;
        refreshPaint();
    }

    public void clearAll() {
        if (drawCanvas != null) {
            drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Strokes already drawn are kept when the view is resized.
            if (canvasBitmap != null) {
                canvas.drawBitmap(canvasBitmap, 0, 0, null);
            }
            canvasBitmap = bitmap;
            drawCanvas = canvas;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canvasBitmap != null) {
            canvas.drawBitmap(canvasBitmap, 0, 0, null);
        }
        if (!eraser) {
            canvas.drawPath(drawPath, drawPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside drawing mode touches go to the views underneath (texts and stickers).
        if (!brushDrawMode || drawCanvas == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                drawPath.reset();
                drawPath.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                drawPath.lineTo(x, y);
                // The eraser works on the stored strokes at once.
                if (eraser) {
                    drawCanvas.drawPath(drawPath, drawPaint);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                drawPath.lineTo(x, y);
                drawCanvas.drawPath(drawPath, drawPaint);
                drawPath.reset();
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }
}
