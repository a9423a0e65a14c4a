/*
 * Lets the user paint a blur over the image with a circular brush in strong or soft strength,
 * paint the original pixels back, or pan the image. Edits go into resultBitmap, a mutable copy of
 * the image; onDraw shows it, and applyChanges draws it onto the image bitmap. Each dab reads from
 * blurSourceBitmap, a snapshot of resultBitmap taken at start, after each finished stroke and
 * after undo, so dabs within one stroke do not blur pixels already blurred by that stroke. Touch
 * moves are interpolated into evenly spaced dabs, and each completed stroke is saved as an undo
 * image.
 */
package com.ixneren.photosuite.editor.plugin;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.undo.ImageState;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.photosuite.editor.UndoManager;
import com.ixneren.photosuite.editor.ui.ToolbarTabButton;

import appresources.LayoutIds;
import appresources.ViewIds;
import app.util.BitmapCallback;
import geometry.Point2;
import app.imaging.StackBlur;

public class PluginSmooth extends EditorPlugin implements Proguard.KeepMethods {
    private static final String LOG_TAG = PluginSmooth.class.getSimpleName();
    /**
     * Screen position of the last dab, which blurTo measures against when spacing dabs.
     */
    private Point2 lastTouch = new Point2();

    private Bitmap resultBitmap;
    private Canvas resultCanvas;
    private Paint overlayPaint;
    /**
     * Snapshot that blurring samples from; during a stroke it still holds the pixels from before
     * the stroke.
     */
    private Bitmap blurSourceBitmap;
    private Canvas blurSourceCanvas;
    /**
     * Shader over the original image bitmap, used by erase mode to paint unedited pixels back.
     */
    private BitmapShader imageShader;

    /**
     * Square patch around a dab. It is blurred by blurProcessor and reallocated whenever the brush
     * size changes.
     */
    private Bitmap brushBitmap;
    private Canvas brushCanvas;
    private StackBlur blurProcessor = null;

    /**
     * Receives the circular cut of the blurred patch before it is composited onto the result.
     */
    private Bitmap blurredBrushBitmap;
    private Canvas blurredBrushCanvas;
    private BitmapShader brushShader;


    private Matrix displayMatrix = new Matrix();
    private float[] pointBuffer = new float[2];

    private Point2 dragStart = new Point2();
    private Paint brushPaint;
    /**
     * Holds a screen pixel radius, converted from 24 dp and truncated in onCreate.
     */
    private float brushRadiusDp;
    private BrushMode mode;

    private ToolbarTabButton strongButton;
    private ToolbarTabButton softButton;
    private ToolbarTabButton eraseButton;
    private ToolbarTabButton moveButton;


    private enum BrushMode {
        STRONG,
        SOFT,
        ERASE,
        MOVE;
    }

    /**
     * Draws the result over the image bitmap in place. resultBitmap was copied from that bitmap,
     * so the sizes match.
     */
    public void applyChanges() {
        Bitmap target = getImageBitmap();
        Canvas targetCanvas = new Canvas(target);
        targetCanvas.drawBitmap(resultBitmap, 0, 0, null);
    }

    @Override
    public View createToolbar() {
        View toolbar = getLayoutInflater().inflate(LayoutIds.pluginSmoothToolbar, null);
        strongButton = (ToolbarTabButton) toolbar.findViewById(ViewIds.smoothStrongButton);
        strongButton.setDimmedWhenNotChecked(true);
        strongButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(BrushMode.STRONG);
            }
        });

        softButton = (ToolbarTabButton) toolbar.findViewById(ViewIds.smoothSoftButton);
        softButton.setDimmedWhenNotChecked(true);
        softButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(BrushMode.SOFT);
            }
        });

        eraseButton = (ToolbarTabButton) toolbar.findViewById(ViewIds.smoothEraseButton);
        eraseButton.setDimmedWhenNotChecked(true);
        eraseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(BrushMode.ERASE);
            }
        });

        moveButton = (ToolbarTabButton) toolbar.findViewById(ViewIds.smoothMoveButton);
        moveButton.setDimmedWhenNotChecked(true);
        moveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(BrushMode.MOVE);
            }
        });
        return toolbar;
    }

    @Override
    public void drawPreviewBitmap(float brushX, float brushY, Canvas canvas) {
        // Places bitmap point (brushX, brushY) at the canvas centre at the current image scale,
        // showing the edited pixels around the brush.
        displayMatrix.reset();
        displayMatrix.postTranslate( -brushX, -brushY);
        displayMatrix.postScale(getImageScale(), getImageScale());
        displayMatrix.postTranslate(canvas.getWidth()/2, canvas.getHeight()/2);
        canvas.drawBitmap(resultBitmap, displayMatrix, null);
    }

    @Override
    public void onCreate() {
        brushPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        overlayPaint = new Paint();
        // Dabs are composited at half opacity, so overlapping dabs build up the blur gradually.
        overlayPaint.setAlpha(128);

        // Truncated to whole pixels; for example, 24 dp at density 2 gives 48.
        brushRadiusDp = (int) (DensityUtils.dpToPixels(getContext(), 24));
    }

    @Override
    public void onDestroy() {
        if (strongButton != null) {
            strongButton.setOnClickListener(null);
        }
        if (softButton != null) {
            softButton.setOnClickListener(null);
        }
        if (eraseButton != null) {
            eraseButton.setOnClickListener(null);
        }
        if (moveButton != null) {
            moveButton.setOnClickListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onDraw(Canvas canvas) {
        setImageToScreenMatrix(displayMatrix);
        // The working copy is shown rather than the image, so dabs appear as soon as they are
        // painted.
        canvas.drawBitmap(resultBitmap, displayMatrix, null);
    }

    @Override
    public void onRestoreUndoState(UndoState undoState) {
        if (undoState instanceof UndoManager.InitialPluginState) {
            // Undoing to the initial entry discards all dabs by copying the image into a fresh
            // working bitmap.
            resultBitmap = getImageBitmap().copy(Bitmap.Config.ARGB_8888, true);
            resultCanvas = new Canvas(resultBitmap);
            setChanged(false);
            invalidate();
        } else {
            ImageState state = (ImageState) undoState;
            getBitmapFromCache(state.getBitmapId(), new BitmapCallback<Bitmap>() {
                @Override
                public void applyBitmap(Bitmap bitmap) {
                    // A missing cache entry leaves the current result unchanged.
                    if (bitmap == null) {
                        return;
                    }

                    // Clearing first stops old dabs from showing through any transparent pixels in
                    // the cached bitmap.
                    resultBitmap.eraseColor(0);
                    resultCanvas.drawBitmap(bitmap, 0, 0, null);
                    setChanged(true);
                    invalidate();
                }

            });
        }

        // Re-snapshots the source so the next stroke blurs the restored pixels.
        resetBlurSourcedBitmap();
    }

    @Override
    public void onStart() {
        super.onStart();

        getPluginServices().setHelpVideos(new int[] {LayoutIds.smoothHelp}, new String[] {"help_video_smooth"});

        setDrawImageBelow(false);
        // The working copy must be mutable ARGB_8888 so resultCanvas can draw into it.
        resultBitmap = getImageBitmap().copy(Bitmap.Config.ARGB_8888, true);
        resultCanvas = new Canvas(resultBitmap);

        blurSourceBitmap = resultBitmap.copy(Bitmap.Config.ARGB_8888, true);
        blurSourceCanvas = new Canvas(blurSourceBitmap);

        resetBlurSourcedBitmap();

        imageShader = new BitmapShader(getImageBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        setTouchCaptureMode(TouchCaptureMode.SINGLE_FINGER);

        // setMode updates the toolbar buttons, so createToolbar must have run before this call.
        // Soft is the starting brush.
        setMode(BrushMode.SOFT);
    }

    @Override
    public void onStop() {
        // Bitmaps and shaders are dropped between sessions. blurPoint recreates the brush buffers
        // on demand because brushBitmap becomes null.
        resultBitmap = null;
        resultCanvas = null;

        blurSourceBitmap = null;
        blurSourceCanvas = null;

        brushBitmap = null;
        blurredBrushBitmap = null;
        brushCanvas = null;
        blurredBrushCanvas = null;

        blurProcessor = null;
        imageShader= null;
        brushShader = null;

        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // In move mode a drag pans the image instead of painting.
            if (mode == BrushMode.MOVE) {
                dragStart.x = event.getX();
                dragStart.y = event.getY();
            } else {
                // A touch paints one dab immediately, before any movement.
                blurPoint(event.getX(), event.getY());
                // The preview uses the screen pixel radius, not the bitmap radius.
                int previewRadius = (int) brushRadiusDp;
                openDrawingPreview(previewRadius, event.getX(), event.getY());
                invalidate();
            }
            return true;

        case MotionEvent.ACTION_MOVE:
            if (mode == BrushMode.MOVE) {
                // Deltas are measured from the previous event, so each move pans incrementally.
                float dx = event.getX() - dragStart.x;
                float dy = event.getY() - dragStart.y;
                getPluginServices().moveImageTo(getImageScreenCenterX()+ dx, getImageScreenCenterY()+ dy, getImageScale());
                dragStart.x = event.getX();
                dragStart.y = event.getY();
            } else {
                // Batched historical samples are replayed in order, so fast strokes do not skip
                // sections.
                int historySize = event.getHistorySize();
                for (int i = 0; i < historySize; i++) {
                    float x = event.getHistoricalX(i);
                    float y = event.getHistoricalY(i);
                    blurTo(x, y);
                }
                blurTo(event.getX(), event.getY());
                invalidate();
            }
            return true;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mode == BrushMode.MOVE) {
                getPluginServices().endImageMove();
            } else {
                // Only a lifted finger saves an undo entry and re-snapshots the source. A cancel
                // just closes the preview.
                if (action == MotionEvent.ACTION_UP) {
                    saveUndoState(resultBitmap);
                    setChanged(true);
                    resetBlurSourcedBitmap();
                } else {
                    closeDrawingPreview();
                }
            }

            return true;
        }

        return false;
    }

    private void resetBlurSourcedBitmap() {
        blurSourceBitmap.eraseColor(0);
        blurSourceCanvas.drawBitmap(resultBitmap, 0, 0, null);
    }

    private void blurPoint(float x, float y) {
        pointBuffer[0]= x;
        pointBuffer[1]= y;
        // Maps the screen point into bitmap pixels in place.
        getPluginServices().getScreenToBitmapMapping().mapPoints(pointBuffer);
        int radius = getBrushRadiusInBitmapPixels();
        if (mode == BrushMode.ERASE) {
            // Erasing paints the original image back through its shader
            brushPaint.setShader(imageShader);
            // With no local matrix, the shader samples the original at the same bitmap
            // coordinates, so the circle shows the unedited pixels at that spot.
            resultCanvas.drawCircle(pointBuffer[0], pointBuffer[1], radius, brushPaint);
        } else {
            // The 6-pixel margin gives the blur neighbouring pixels beyond the circle edge. For
            // example, radius 20 gives a blur radius of 26 and a 53-pixel square.
            int blurBrushMargin = 6;
            int blurBrushRadius = radius + blurBrushMargin;
            int brushSize = 2* blurBrushRadius + 1;

            // Buffers are reused while the size holds and rebuilt when zooming changes the bitmap
            // radius.
            if (brushBitmap == null || brushBitmap.getWidth() != brushSize) {
                brushBitmap = Bitmap.createBitmap(brushSize, brushSize, Bitmap.Config.ARGB_8888);
                brushCanvas = new Canvas(brushBitmap);
                blurProcessor = new StackBlur(brushBitmap);

                blurredBrushBitmap = Bitmap.createBitmap(brushSize, brushSize, Bitmap.Config.ARGB_8888);
                blurredBrushCanvas = new Canvas(blurredBrushBitmap);
                brushShader = new BitmapShader(brushBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            }

            brushBitmap.eraseColor(0);

            // Offsets the snapshot so the dab point lands at the patch centre (blurBrushRadius,
            // blurBrushRadius).
            brushCanvas.drawBitmap(blurSourceBitmap, -pointBuffer[0] + blurBrushRadius, -pointBuffer[1] + blurBrushRadius, null);

            try {
                // A blur failure is logged and reported, and the unblurred patch is still drawn.
                int blurSize = mode == BrushMode.SOFT ? 2 : 6;
                blurProcessor.blur(blurSize);
            } catch (Throwable t) {
                Logger2.error(LOG_TAG, "Error while blurring", t);
                ReporterHolder.getReporter().reportException(t);
            }


            // Clearing keeps pixels outside the new circle transparent, so only the circle reaches
            // the result.
            blurredBrushBitmap.eraseColor(0);
            brushPaint.setShader(brushShader);
            blurredBrushCanvas.drawCircle(blurBrushRadius, blurBrushRadius, radius, brushPaint);
            // Composites at half alpha, shifted so the patch centre sits back on the dab point.
            resultCanvas.drawBitmap(blurredBrushBitmap, pointBuffer[0] - blurBrushRadius, pointBuffer[1] - blurBrushRadius, overlayPaint);
        }


        // Stores the screen coordinates passed in, which blurTo measures against.
        lastTouch.x = x;
        lastTouch.y = y;
    }

    private boolean blurTo(float x, float y) {
        float dx = x - lastTouch.x;
        float dy = y - lastTouch.y;
        float distanceSquared = dx*dx + dy*dy;
        // Spacing is a quarter of the bitmap radius, integer-divided, and at least 1.
        float moveDist = (float) Math.max(1, (getBrushRadiusInBitmapPixels() / 4));
        // Shorter moves are ignored without updating lastTouch, so small motions add up until they
        // cross the spacing.
        if (distanceSquared < moveDist*moveDist) {
            return false;
        }

        // Fill the gap with evenly spaced blur points
        int steps = (int) (Math.sqrt(distanceSquared)/moveDist + 0.5);
        // steps rounds to the nearest whole number and is at least 1 here. For example, spacing 10
        // and distance 35 give 4 steps of 8.75. Each blurPoint call moves lastTouch forward, so
        // the loop advances.
        float xs = dx / steps;
        float ys = dy / steps;
        for (int i = 0; i < steps; i++) {
            blurPoint(lastTouch.x + xs, lastTouch.y + ys);
        }
        return true;
    }

    private int getBrushRadiusInBitmapPixels() {
        // Clamped to 6..140 bitmap pixels. For example, 48 screen pixels at scale 0.5 gives 96,
        // while at scale 0.25 it gives 192 and clamps to 140.
        return Math.min(140, Math.max(6, Math.round(brushRadiusDp / getImageScale())));
    }

    private void setMode(BrushMode brushMode) {
        // Exactly one button ends up checked, the one matching the mode.
        mode = brushMode;
        strongButton.setChecked(brushMode == BrushMode.STRONG);
        softButton.setChecked(brushMode == BrushMode.SOFT);
        eraseButton.setChecked(brushMode == BrushMode.ERASE);
        moveButton.setChecked(brushMode == BrushMode.MOVE);
    }

}
