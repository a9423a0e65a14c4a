package com.ixneren.photosuite.games.diffgame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import gestures.TransformGestureDetector;

import geometry.FloatMath;
import geometry.Interpolation;

/**
 * A zoomable image view.
 * It is able to "animate" to a specified focal point.
 */
public abstract class ZoomImageView extends View implements TransformGestureDetector.TransformListener {

    private TransformGestureDetector gestureHandler;
    private ZoomImageView synchronizedView;

    // the point (image coordinates) to make the center of the view (view coordinates)
    private float focusX;
    private float focusY;
    /**
     * View pixels per bitmap pixel.
     */
    private float scale;

    private float minScale = 1;
    private float maxScale = 2.5f;
    private Bitmap bitmap = null;
    private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Matrix imageMatrix = new Matrix();

    private float[] corners = new float[4];
    private Matrix viewMatrix = new Matrix();

    private long animStartTime = 0;
    private float animEndX;
    private float animEndY;
    private float animEndScale;
    private float animStartX;
    private float animStartY;
    private float animStartScale;

    public ZoomImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    private void init(Context context) {
        gestureHandler = new TransformGestureDetector(context, this);
    }

    // make sure that the focus point is not displaying blank spots
    private void constrainFocus() {
        float scaleFit = getScaleFit();
        if (scale <= scaleFit) {
            // image fits, center focus point
            scale = scaleFit;
            focusX = bitmap.getWidth() / 2;
            focusY = bitmap.getHeight() / 2;
        } else {
            buildMatrix(imageMatrix);
            corners[0] = 0; // top left
            corners[1] = 0;
            corners[2] = bitmap.getWidth(); // bottom right
            corners[3] = bitmap.getHeight();
            imageMatrix.mapPoints(corners);
            float left = corners[0];
            float top = corners[1];
            float right = corners[2];
            float bottom = corners[3];
            if (right - left < getWidth()) {
                // the bitmap is smaller than the view in the x axis
                focusX = bitmap.getWidth() / 2;
            } else {
                // constrain focusX
                if (left > 0) {
                    // the is a gap between left border of view and the image;
                    focusX = focusX + left / scale;
                } else if (right < getWidth()) {
                    // there is a gap between the right border of view to the image
                    focusX = focusX - (getWidth() - right) / scale;
                }
            }

            if (bottom - top < getHeight()) {
                // the bitmap is smaller than the view in the y axis
                focusY = bitmap.getHeight() / 2;
            } else {
                // constrain focusY
                if (top > 0) {
                    // the is a gap between top border of view and the image;
                    focusY = focusY + top / scale;
                } else if (bottom < getHeight()) {
                    // there is a gap between the bottom border of view to the image
                    focusY = focusY - (getHeight() - bottom) / scale;
                }
            }
        }
    }

    /**
     * Order matters: focus to origin, then scale, then move to the view centre. With focus
     * (400,300), scale 2 and a 1000x800 view, the focus lands at (500,400).
     */
    private void buildMatrix(Matrix matrix) {
        matrix.reset();
        matrix.postTranslate(-focusX, -focusY);
        matrix.postScale(scale, scale);
        matrix.postTranslate(getWidth() / 2, getHeight() / 2);
    }

    public void fitToView() {
        // Before layout the view size is 0 and the fit scale would be 0, so fitting waits for
        // onSizeChanged.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }

        scale = getScaleFit();
        focusX = bitmap.getWidth() / 2;
        focusY = bitmap.getHeight() / 2;
        invalidate();
    }

    public void handleTouch(MotionEvent e) {
        gestureHandler.onTouchEvent(e);
    }

    // the focus point is given as 0..1 ratios of the bitmap size
    public void startAnimation(float focusRatioX, float focusRatioY, float scaleFactorFit) {
        animStartScale = scale;
        animEndScale = getScaleFit() * scaleFactorFit;
        animStartX = focusX;
        animStartY = focusY;
        animEndX = focusRatioX * bitmap.getWidth();
        animEndY = focusRatioY * bitmap.getHeight();
        animStartTime = System.currentTimeMillis();
        invalidate();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    Matrix getImageMatrix() {
        buildMatrix(viewMatrix);
        return viewMatrix;
    }

    /**
     * The smaller ratio keeps the whole bitmap visible. For example, a 1000x800 view and a
     * 2000x1000 bitmap give min(0.5, 0.8) = 0.5. Needs a non-null bitmap.
     */
    float getScaleFit() {
        float sx = (float) getWidth() / bitmap.getWidth();
        float sy = (float) getHeight() / bitmap.getHeight();
        return FloatMath.smallerOf(sx, sy);
    }

    @Override
    public void onDrag(TransformGestureDetector gestureHandler, float distanceX, float distanceY) {
        if (bitmap == null) {
            return;
        }

        // A user gesture cancels any running animation.
        animStartTime = 0;
        // Dividing by scale turns a drag in view pixels into bitmap pixels.
        focusX -= distanceX / scale;
        focusY -= distanceY / scale;
        constrainFocus();
        invalidate();
    }

    @Override
    public void onDragEnd(TransformGestureDetector gestureHandler) {
    }

    @Override
    public void onDragStart(TransformGestureDetector gestureHandler, float x, float y) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bitmap == null) {
            return;
        }

        // A linear 200 ms animation. The final frame sets t to exactly 1 and clears the start
        // time, which stops the redraws.
        if (animStartTime != 0) {
            int animationDuration = 200;
            int timePassed = (int) (System.currentTimeMillis() - animStartTime);
            float t = timePassed / (float) animationDuration;
            if (t >= 1.0f) {
                t = 1.0f;
                animStartTime = 0;
            } else {
                invalidate(); //if animation is not completed, make sure we invalidate to keep drawing
            }
            scale = Interpolation.remap(0, 1, t, animStartScale, animEndScale);
            focusX = Interpolation.remap(0, 1, t, animStartX, animEndX);
            focusY = Interpolation.remap(0, 1, t, animStartY, animEndY);
            constrainFocus();
        }
        buildMatrix(imageMatrix);
        canvas.drawBitmap(bitmap, imageMatrix, bitmapPaint);
    }

    @Override
    public void onScale(TransformGestureDetector gestureHandler, float scaleFactor, float x, float y, float span) {
        if (bitmap == null) {
            return;
        }

        animStartTime = 0;
        scale *= scaleFactor;
        float scaleFit = getScaleFit();
        // Keeps the zoom between the fit scale and fit times maxScale.
        scale = Interpolation.clamp(scale, scaleFit, scaleFit * maxScale);
        constrainFocus();
        invalidate();
    }

    @Override
    public void onScaleEnd(TransformGestureDetector gestureHandler) {
    }

    @Override
    public void onScaleStart(TransformGestureDetector gestureHandler) {
    }

    @Override
    public boolean onSingleFingerTouchEvent(TransformGestureDetector gestureHandler, MotionEvent motionEvent) {
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (bitmap == null) {
            return;
        }

        if (w == 0 || h == 0) return;

        fitToView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Forwards the raw event to the linked view, so both pan and zoom together. handleTouch
        // skips that view's own forwarding, so two views linked to each other do not loop.
        if (synchronizedView != null) {
            synchronizedView.handleTouch(event);
        }
        return gestureHandler.onTouchEvent(event);
    }

    /**
     * Sets the bitmap to draw and animate.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // This does nothing until the view is laid out; onSizeChanged fits the bitmap later.
        fitToView();
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public void setSynchronizedView(ZoomImageView synchronizedView) {
        this.synchronizedView = synchronizedView;
    }
}
