/*
 * Blurs the whole image and keeps a movable circular or band-shaped region sharp, with a feathered
 * edge between the two. onStart allocates three image-sized bitmaps and starts a background blur.
 * After an intro zoom, gestures move, scale and rotate the focus hole, which is held in screen
 * coordinates in a HoleState. Each change is mapped into image coordinates and rendered as a
 * gradient alpha mask. onDraw composites sharp pixels through that mask over the blurred copy and
 * draws an outline indicator that dims after touches stop. Releasing the seek bar reruns the blur
 * on a single-thread executor, and gesture and seek bar ends record the hole for undo.
 */
package com.ixneren.photosuite.editor.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.ixneren.photosuite.editor.plugin.ColorIds;
import appresources.DimenIds;
import appresources.IntegerIds;
import appresources.LayoutIds;
import appresources.StringIds;
import appresources.ViewIds;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.BitmapUtils;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.RotationScaleGestureDetector;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.filters.basic.BlurImageFilter;
import com.ixneren.photosuite.editor.AnimatedItemState;
import com.ixneren.photosuite.editor.MemoryStats;
import com.ixneren.photosuite.editor.UndoManager;
import com.ixneren.photosuite.editor.ui.ToolSeekBar;
import com.ixneren.photosuite.editor.ui.ToolbarTabButton;

import geometry.Interpolation;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PluginFocus extends EditorPlugin implements Proguard.KeepMethods, ToolSeekBar.SeekBarChangeListener, RotationScaleGestureDetector.OnGestureListener, View.OnClickListener {

    /**
     * True until the opening zoom animation ends; onDraw draws nothing while it is set.
     */
    private boolean introPlaying = true;
    private ToolbarTabButton circleTabButton;
    private ToolbarTabButton slitTabButton;

    private Paint holePaint;
    private Paint maskPaint;
    private Paint indicatorPaint;
    /**
     * Blurred copy of the whole image at image size; each finished BlurBitmapTask replaces it.
     */
    private Bitmap blurredBitmap;
    /**
     * Composite of the blurred base and the sharp hole, in image pixels; applyChanges copies it
     * onto the image.
     */
    private Bitmap resultBitmap;
    private Canvas resultCanvas;
    private ToolSeekBar seekBar;
    private View seekBarView;
    private RotationScaleGestureDetector gestureDetector;
    private Matrix imageMatrix = new Matrix();
    /**
     * Live hole in screen coordinates; gestures mutate it in place.
     */
    private HoleState focusHole;
    private Canvas holeCanvas;
    /**
     * Alpha mask in image coordinates: opaque where the image stays sharp, transparent where the
     * blur shows, with a gradient between the two.
     */
    private Bitmap holeBitmap;
    private Handler handler;
    /**
     * Time of the last touch, click or seek bar change; the indicator stays at full alpha for 1200
     * ms after it.
     */
    private long lastTouchTime;
    private boolean indicatorAnimating;
    private long animationStartTime;
    private BlurImageFilter.BlurParams blurParams;
    private float seekBarProgress;
    private ExecutorService blurExecutor = Executors.newSingleThreadExecutor();
    /**
     * Resting alpha of the indicator once the fade has finished, read from resources.
     */
    private int maxAlpha;
    /**
     * holeCenterY, holeCenterX and holeRadius are the hole mapped into image pixels by
     * updateHoleBitmapCoordinates; updateHoleBitmap builds its gradients from them.
     */
    private float holeCenterY;
    private float holeCenterX;
    private float holeRadius;
    private RadialGradient radialGradient;

    /**
     * Scratch pair for mapping one point at a time in drawIndicator, so no array is allocated per
     * frame.
     */
    float[] tmpPoints = new float[2];

    /**
     * Baselines for the current gesture: last applied translation x and y, last applied scale, and
     * the hole rotation when the gesture began.
     */
    private float[] gestureStartValues = new float[4];
    private boolean gestureActive;
    private Matrix rotationMatrix = new Matrix();

    /**
     * Maps the seek bar's 0 to 100 range onto a blur radius between 0.01 and 25; onProgressChanged
     * never stores a value below 1.
     */
    private static float calculateBlurStrengthFromSeekBar(float seekBarProgress) {
        return Interpolation.remap(0, 100, seekBarProgress, 0.01f, 25f);
    }

    public enum HoleType {
        CIRCLE,
        SLIT
    }


    /**
     * Undo snapshot of the hole; center and radius are in screen pixels, and rotation is in
     * degrees as passed to Matrix.setRotate.
     */
    private static class HoleState implements UndoState, Cloneable {

        float center[];
        float radius;
        float rotation;
        HoleType type;

        HoleState(int radius, float centerX, float centerY) {
            super();
            this.center = new float[2];
            this.radius = radius;
            this.center[0] = centerX;
            this.center[1] = centerY;
            this.type = HoleType.CIRCLE;
        }

        /**
         * Object.clone is shallow, so the center array is cloned separately for the copy. Because
         * the class implements Cloneable, clone does not throw here.
         */
        public HoleState copy() {
            HoleState result = null;
            try {
                result = (HoleState) this.clone();
                result.center = center.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

            return result;
        }

    }


    @Override
    public void onCreate() {
        Context context = getContext();
        maxAlpha = getContext().getResources().getInteger(IntegerIds.indicator_alpha);
        gestureDetector = new RotationScaleGestureDetector(context, this);
        // Bound to the main looper so the delayed fade check runs on the UI thread alongside
        // drawing.
        handler = new Handler(Looper.getMainLooper());

        holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        holePaint.setStyle(Paint.Style.FILL);
        holePaint.setColor(Color.RED);

        maskPaint = new Paint();
        // SRC_IN keeps the destination's alpha and takes the source's colors, so drawing the image
        // into the hole mask with this paint turns the mask into sharp image pixels with the
        // mask's feathered alpha.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        indicatorPaint.setStyle(Paint.Style.STROKE);
        indicatorPaint.setStrokeWidth(DensityUtils.dpToPx(context, 1.6f));
        indicatorPaint.setColor(getContext().getResources().getColor(ColorIds.indicator_color));
    }

    @Override
    public void onStart() {
        super.onStart();
        resultBitmap = createImageSizeBitmap();
        resultCanvas = new Canvas(resultBitmap);

        holeBitmap = createImageSizeBitmap();
        holeCanvas = new Canvas(holeBitmap);

        MemoryStats.logAvailableMemory();
        // Allocated before the blur task, which uses it only for its size and config; the task's
        // result then replaces it.
        blurredBitmap = createImageSizeBitmap();
        updateBlurredBitmap(false);

        setTouchCaptureMode(TouchCaptureMode.ALL);
        showSecondaryToolbar(seekBarView,
                getContext().getResources().getDimensionPixelSize(DimenIds.secondary_toolbar_height));
        introPlaying = true;

        // Until the intro ends onDraw returns early, so the host draws the plain image underneath.
        setDrawImageBelow(true);
        // Must precede the animation, because its end callback reads focusHole.
        resetState();

        seekBarProgress = 80;
        seekBar.setProgress((int) seekBarProgress);

        // The image animates to the screen center at the zoom from computeScaleFit before the hole
        // appears.
        float zoom = computeScaleFit(12);
        getPluginServices().animateImageTo(getScreenWidth() / 2, getScreenHeight() / 2, zoom, new AnimatedItemState.OnAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                introPlaying = false;
                lastTouchTime = System.currentTimeMillis();
                // Setting the type to CIRCLE first makes the later setFocusHoleType call only sync
                // the tab buttons and return, so the hole is not recentered there; the coordinates
                // and mask are rebuilt explicitly just before.
                HoleType type = PluginFocus.this.focusHole.type = HoleType.CIRCLE;
                resetLastTouchTime();
                updateHoleBitmapCoordinates();
                updateHoleBitmap();
                PluginFocus.this.setFocusHoleType(type);
                // Starts the 1200 ms countdown before the indicator dims.
                scheduleFadeAnimation();
                PluginFocus.this.setDrawImageBelow(false);
                invalidate();
            }
        });
        getPluginServices().setHelpVideos(new int[]{LayoutIds.focus_extra}, null);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Example: a 1080 by 1920 screen gives radius 270 and center (540, 960); integer division
        // truncates odd sizes.
        focusHole.radius = Math.min(getScreenWidth(), getScreenHeight()) / 4;
        focusHole.center[0] = getScreenWidth() / 2;
        focusHole.center[1] = getScreenHeight() / 2;
        // The screen geometry changed, so the image-space copy has to be remapped.
        updateHoleBitmapCoordinates();
        resetLastTouchTime();
    }

    /**
     * Drops references to the three image-sized bitmaps and two canvases; onDraw checks
     * resultBitmap and blurredBitmap for null before using them.
     */
    @Override
    public void onStop() {
        if (blurredBitmap != null) {
            blurredBitmap = null;
        }
        holeCanvas = null;
        if (holeBitmap != null) {
            holeBitmap = null;
        }
        resultCanvas = null;
        if (resultBitmap != null) {
            resultBitmap = null;
        }

        super.onStop();
    }

    /**
     * Marks the user as active: restarts the 1200 ms full-alpha window and cancels a fade that is
     * in progress.
     */
    private void resetLastTouchTime() {
        lastTouchTime = System.currentTimeMillis();
        indicatorAnimating = false;
    }

    private void resetState() {
        focusHole = new HoleState(Math.min(getScreenWidth(), getScreenHeight()) / 4,
                getScreenWidth() / 2, getScreenHeight() / 2);
    }

    @Override
    public View createToolbar() {
        View toolbarView = getLayoutInflater().inflate(LayoutIds.focus_toolbar, null);

        seekBarView = getLayoutInflater().inflate(LayoutIds.focus_seekbar_toolbar, null);
        seekBar = seekBarView.findViewById(ViewIds.seek_bar);
        seekBar.setMax(100);
        seekBar.setProgress((int) seekBarProgress);
        seekBar.setOnSeekBarChangeListener(this);
        blurParams = new BlurImageFilter.BlurParams();
        // The task reloads the radius from seekBarProgress before each run, so this value only
        // seeds the params.
        blurParams.radius = calculateBlurStrengthFromSeekBar(seekBarProgress);
        blurParams.type = BlurImageFilter.BlurType.UNIFORM;

        circleTabButton = toolbarView.findViewById(ViewIds.circle_button);
        circleTabButton.setOnClickListener(this);
        circleTabButton.setDimmedWhenNotChecked(true);

        slitTabButton = toolbarView.findViewById(ViewIds.slit_button);
        slitTabButton.setOnClickListener(this);
        slitTabButton.setDimmedWhenNotChecked(true);

        return toolbarView;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (introPlaying) {
            return;
        }

        if (resultBitmap == null || blurredBitmap == null) {
            return;
        }

        // Composites in image coordinates with the identity matrix: blurred base first, then the
        // mask is filled with sharp pixels, then the mask is laid over the base.
        imageMatrix.reset();
        resultCanvas.drawBitmap(blurredBitmap, imageMatrix, null);
        // Redone every frame, so the hole always shows the current image inside the mask's alpha.
        holeCanvas.drawBitmap(getImageBitmap(), 0, 0, maskPaint);
        resultCanvas.drawBitmap(holeBitmap, 0, 0, null);

        // The same matrix is then reused to place the image-sized result on screen.
        setImageToScreenMatrix(imageMatrix);
        canvas.drawBitmap(resultBitmap, imageMatrix, null);

        long now = System.currentTimeMillis();
        // Indicator alpha is 255 within 1200 ms of the last touch, moves from 255 toward maxAlpha
        // over 500 ms once a fade starts, and stays at maxAlpha afterwards.
        if (indicatorAnimating) {
            long elapsed = now - animationStartTime;
            if (elapsed > 500) {
                indicatorAnimating = false;
                indicatorPaint.setAlpha(maxAlpha);
                drawIndicator(canvas);
            } else {
                // The min caps the value at 255, and the invalidate below keeps frames coming
                // until elapsed passes 500.
                int indicatorAlpha = Math.min(255, (int) Interpolation.remap(0, 500, elapsed, 255, maxAlpha));
                indicatorPaint.setAlpha(indicatorAlpha);
                drawIndicator(canvas);
                invalidate();
            }
        } else if (now - lastTouchTime < 1200) {
            indicatorPaint.setAlpha(255);
            drawIndicator(canvas);
        } else {
            indicatorPaint.setAlpha(maxAlpha);
            drawIndicator(canvas);
        }
    }

    /**
     * Draws the outline in screen coordinates straight from focusHole, not from the image-space
     * copies.
     */
    private void drawIndicator(Canvas canvas) {
        switch (focusHole.type) {
            case CIRCLE:
                canvas.drawCircle(focusHole.center[0], focusHole.center[1], focusHole.radius,
                        indicatorPaint);
                break;
            case SLIT:
                // The slit edges sit radius/2 above and below the center, so the band is radius
                // wide on screen, matching the gradient span of holeRadius in image space.
                float centerY = focusHole.center[1];
                float minY = centerY - focusHole.radius / 2;
                float maxY = centerY + focusHole.radius / 2;
                rotationMatrix.reset();
                rotationMatrix.setRotate(focusHole.rotation, focusHole.center[0],
                        focusHole.center[1]);
                // Each edge runs horizontally from the screen center out by half the larger image
                // dimension on both sides, is rotated about the hole center, and is then clipped
                // to the image's on-screen rectangle.
                float maxScreenDimension = Math.max(getImageHeight() / 2, getImageWidth() / 2);
                float centerScreenX = getScreenWidth() / 2;
                float x1 = centerScreenX - maxScreenDimension;
                float x2 = centerScreenX + maxScreenDimension;
                // map both ends of each slit edge through the rotation
                tmpPoints[0] = x1;
                tmpPoints[1] = minY;
                rotationMatrix.mapPoints(tmpPoints);
                float x1r = tmpPoints[0];
                float y1r = tmpPoints[1];
                tmpPoints[0] = x2;
                tmpPoints[1] = minY;
                rotationMatrix.mapPoints(tmpPoints);
                // save and restore confine the clip to the two slit lines.
                canvas.save();
                canvas.clipRect(getImageScreenLeft(), getImageScreenTop(), getImageScreenRight(),
                        getImageScreenBottom());
                canvas.drawLine(x1r, y1r, tmpPoints[0], tmpPoints[1], indicatorPaint);
                tmpPoints[0] = x1;
                tmpPoints[1] = maxY;
                rotationMatrix.mapPoints(tmpPoints);
                x1r = tmpPoints[0];
                y1r = tmpPoints[1];
                tmpPoints[0] = x2;
                tmpPoints[1] = maxY;
                rotationMatrix.mapPoints(tmpPoints);
                canvas.drawLine(x1r, y1r, tmpPoints[0], tmpPoints[1], indicatorPaint);
                canvas.restore();
                break;
        }
    }

    private void scheduleFadeAnimation() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                long delta = now - lastTouchTime;
                // 1180 rather than 1200 tolerates the runnable firing slightly early; if a touch
                // happened in the meantime the delta is smaller and this check starts no fade.
                if (delta >= 1180) {
                    startIndicatorAnimation();
                }
            }
        }, 1200);
    }

    private void startIndicatorAnimation() {
        indicatorAnimating = true;
        animationStartTime = System.currentTimeMillis();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch keeps the indicator bright and triggers a redraw before the detector handles
        // the movement.
        resetLastTouchTime();
        invalidate();
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        resetLastTouchTime();

        if (v.getId() == ViewIds.circle_button) {
            setFocusHoleType(HoleType.CIRCLE);
        } else if (v.getId() == ViewIds.slit_button) {
            setFocusHoleType(HoleType.SLIT);
        }
        scheduleFadeAnimation();
        getPluginServices().invalidate();
    }

    /**
     * The tab buttons are synced on every call, but the hole is recentered and its mask rebuilt
     * only when the type actually changes; radius and rotation are kept.
     */
    private void setFocusHoleType(HoleType type) {
        circleTabButton.setChecked(type == HoleType.CIRCLE);
        slitTabButton.setChecked(type == HoleType.SLIT);

        if (focusHole.type == type) {
            return;
        }

        focusHole.type = type;
        focusHole.center[0] = getScreenWidth() / 2;
        focusHole.center[1] = getScreenHeight() / 2;

        updateHoleBitmapCoordinates();

        updateHoleBitmap();
    }

    @Override
    public void onRestoreUndoState(UndoState undoState) {
        // The initial entry restores the default hole; any other entry is a HoleState snapshot.
        boolean wasInitialState = undoState instanceof UndoManager.InitialPluginState;
        if (wasInitialState) {
            resetState();
            setChanged(false);
        } else {
            boolean holeSet = focusHole != null;
            // A copy of the restored object becomes the live hole, so later gestures leave the
            // saved entry as it was.
            focusHole = ((HoleState) undoState).copy();
            setChanged(true);
        }

        setFocusHoleType(focusHole.type);

        resetLastTouchTime();
        // updateBlurredBitmap marks the plugin changed, so for the initial state the flag is
        // cleared again at the end.
        updateBlurredBitmap(true);
        updateHoleBitmapCoordinates();
        updateHoleBitmap();
        invalidate();
        if (wasInitialState) {
            setChanged(false);
        }
    }

    /**
     * Converts the screen-space hole to image pixels: the center goes through the screen-to-bitmap
     * matrix and the radius is divided by the image scale. Example: radius 200 at scale 0.5 gives
     * holeRadius 400.
     */
    private void updateHoleBitmapCoordinates() {
        Matrix screenToImageMatrix = getPluginServices().getScreenToBitmapMapping();
        float points[] = {focusHole.center[0], focusHole.center[1]};
        screenToImageMatrix.mapPoints(points);
        holeCenterX = points[0];
        holeCenterY = points[1];
        holeRadius = focusHole.radius / getImageScale();
    }

    private void updateHoleBitmap() {
        // Clearing first leaves the mask transparent wherever the new gradient paints nothing.
        holeBitmap.eraseColor(Color.TRANSPARENT);

        int colors[];
        float stops[];

        switch (focusHole.type) {
            case CIRCLE:
                // Opaque out to 80% of the radius, then feathering to transparent at the rim;
                // CLAMP keeps everything beyond it transparent, so painting the full image
                // rectangle leaves only the disc.
                colors = new int[]{Color.BLACK, Color.BLACK, Color.TRANSPARENT};
                stops = new float[]{0f, 0.8f, 1f};
                radialGradient =
                        new RadialGradient(holeCenterX, holeCenterY, holeRadius, colors, stops,
                                Shader.TileMode.CLAMP);
                holePaint.setShader(radialGradient);
                holeCanvas.setMatrix(null);
                holeCanvas.drawRect(0, 0, getImageWidth(), getImageHeight(), holePaint);
                break;
            case SLIT:

                // The band spans holeRadius vertically around the center, with a 10% fade on each
                // side; the rotation is applied on the canvas, not in the gradient.
                colors = new int[]{Color.TRANSPARENT, Color.BLACK, Color.BLACK, Color.TRANSPARENT};
                stops = new float[]{0f, 0.1f, 0.9f, 1f};
                LinearGradient linearGradient =
                        new LinearGradient(holeCenterX, holeCenterY - holeRadius / 2, holeCenterX,
                                holeCenterY + holeRadius / 2, colors, stops, Shader.TileMode.CLAMP);
                holePaint.setShader(linearGradient);
                rotationMatrix.reset();
                rotationMatrix.setRotate(focusHole.rotation, holeCenterX, holeCenterY);
                holeCanvas.setMatrix(rotationMatrix);
                // Extending the rectangle by width plus height in every direction keeps the
                // rotated band covering the whole bitmap at any angle.
                float rotationOverlap = holeBitmap.getWidth() + holeBitmap.getHeight();
                holeCanvas.drawRect(-rotationOverlap, -rotationOverlap, rotationOverlap,
                        rotationOverlap, holePaint);
                // Reset so that onDraw's draw of the image into the mask is not rotated.
                holeCanvas.setMatrix(null);
                break;
        }
    }

    @Override
    public void onDestroy() {
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(null);
        }
        if (circleTabButton != null) {
            circleTabButton.setOnClickListener(null);
        }
        if (slitTabButton != null) {
            slitTabButton.setOnClickListener(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean shouldRestoreImagePositionOnExit() {
        return true;
    }

    @Override
    public void onGesture(RotationScaleGestureDetector detector) {
        resetLastTouchTime();
        boolean shouldUpdate = false;
        // On the first event of a gesture the translation and scale baselines start at zero and
        // one, and rotation starts at the hole's current angle.
        if (!gestureActive) {
            gestureActive = true;
            gestureStartValues[0] = 0;
            gestureStartValues[1] = 0;
            gestureStartValues[2] = 1;
            gestureStartValues[3] = focusHole.rotation;
        }

        // Translation and scale are consumed incrementally: after a change is applied the baseline
        // moves to the detector's current value, so the next event adds only new movement.
        float dX = detector.getTranslationX() - gestureStartValues[0];
        float dY = detector.getTranslationY() - gestureStartValues[1];
        float dS = detector.getScale() / gestureStartValues[2];
        // Rotation is measured from the gesture start, so it is reassigned on every event.
        focusHole.rotation = detector.getRotation() + gestureStartValues[3];
        float scaleChange = 1 - dS;
        // Below one pixel of motion and 2% of scale nothing is redrawn, though the rotation set
        // above is kept.
        if (Math.abs(scaleChange) < 0.02f && Math.abs(dX) < 1 && Math.abs(dY) < 1) {
            return;
        }

        if (Math.abs(dX) >= 1 || Math.abs(dY) >= 1) {
            shouldUpdate = true;

            gestureStartValues[0] = detector.getTranslationX();
            gestureStartValues[1] = detector.getTranslationY();

            // Clamped so the center stays within the screen bounds.
            focusHole.center[0] =
                    Math.max(0, Math.min(getScreenWidth(), focusHole.center[0] + dX));
            focusHole.center[1] =
                    Math.max(0, Math.min(getScreenHeight(), focusHole.center[1] + dY));
            updateHoleBitmapCoordinates();
        }

        // Example: a detector scale of 1.05 against a baseline of 1 gives dS 1.05, so radius 200
        // becomes 210 and the baseline becomes 1.05.
        if (Math.abs(scaleChange) > 0.02f) {
            shouldUpdate = true;

            gestureStartValues[2] = detector.getScale();
            focusHole.radius *= dS;
            // The upper bound is the larger image dimension in screen pixels; the lower bound is
            // 10 screen pixels.
            focusHole.radius = Math.min(
                    Math.max(getImageWidth(), getImageHeight()) * getImageScale(),
                    focusHole.radius);
            focusHole.radius = Math.max(10, focusHole.radius);
            updateHoleBitmapCoordinates();
        }

        if (shouldUpdate) {
            updateHoleBitmap();
        }

        invalidate();
    }

    @Override
    public void onGestureEnd(RotationScaleGestureDetector detector) {
        scheduleFadeAnimation();
        gestureActive = false;
        // Replaces the latest undo entry rather than pushing a new one.
        getUndoStack().replaceLastState(focusHole);
        setChanged(true);
        invalidate();
    }

    @Override
    public void onProgressChanged(ToolSeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar == this.seekBar) {
            resetLastTouchTime();
            // Progress is floored at 1, and the blur is recomputed only on release in
            // onStopTrackingTouch, not here.
            progress = Math.max(1, progress);
            this.seekBarProgress = progress;

            if (fromUser) {
                setSeekBarTip(seekBar, formatPercent(progress));
                setChanged(true);
                invalidate();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(ToolSeekBar seekBar) {
        if (seekBar == this.seekBar) {
            setSeekBarTip(seekBar, formatPercent((int) seekBarProgress));
        }
    }

    @Override
    public void onStopTrackingTouch(ToolSeekBar seekBar) {
        if (seekBar == this.seekBar) {
            setTip(null);
            // Reruns the blur at the new strength with the busy indicator shown; a copy of the
            // hole is then pushed to the undo stack.
            updateBlurredBitmap(true);
            invalidate();
        }
        getUndoStack().saveState(focusHole.copy());
        setChanged(true);
    }

    /**
     * Tasks on the single-thread executor run one at a time in submission order, so the last
     * released strength finishes last.
     */
    private void updateBlurredBitmap(boolean showBusy) {
        setChanged(true);
        BlurBitmapTask task = new BlurBitmapTask(showBusy);
        debugLog.log(BitmapUtils.describe(blurredBitmap));
        task.executeOnExecutor(blurExecutor, blurredBitmap);
    }

    /**
     * Both bitmaps are image-sized, so the composite lines up with the image pixel for pixel at
     * the origin.
     */
    public void applyChanges() {
        if (resultBitmap != null) {
            Bitmap imageBitmap = getImageBitmap();
            Canvas canvas = new Canvas(imageBitmap);
            canvas.drawBitmap(resultBitmap, 0, 0, null);
        }
    }

    /**
     * Runs the blur on blurExecutor, while onPreExecute and onPostExecute run on the main thread.
     */
    class BlurBitmapTask extends AsyncTask<Bitmap, Void, ImageFilter.CanvasTarget> {

        private boolean showBusy;


        public BlurBitmapTask(boolean showBusy) {
            this.showBusy = showBusy;
        }

        @Override
        protected void onPreExecute() {
            if (showBusy) {
                getPluginServices().showProgress();
            }
        }

        @Override
        protected ImageFilter.CanvasTarget doInBackground(Bitmap... bitmaps) {
            return blur(bitmaps);
        }

        @Override
        protected void onPostExecute(ImageFilter.CanvasTarget resultBitmap) {
            deliverResult(resultBitmap);
        }

        /**
         * The argument supplies only width, height and config; the pixels come from a fresh copy
         * of the current image, so the bitmap being displayed is never read here.
         */
        protected ImageFilter.CanvasTarget blur(Bitmap... bitmaps) {
            Bitmap bitmap = Bitmap.createBitmap(bitmaps[0].getWidth(), bitmaps[0].getHeight(),
                    bitmaps[0].getConfig());

            Matrix imageMatrix = new Matrix();
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(getImageBitmap(), imageMatrix, null);

            // Read at run time so the latest seek bar value is used.
            blurParams.radius = calculateBlurStrengthFromSeekBar(seekBarProgress);
            BlurImageFilter blurImageFilter = new BlurImageFilter();

            try {
                return blurImageFilter.applyBlurParams(getContext(), bitmap, blurParams);
            } catch (FilterException e) {
                ReporterHolder.getReporter().reportException(e);
                Logger2.error("UpdateBlurredBitmapTask", "Error applying filter: ", e);
            } catch (OutOfMemoryError outOfMemoryError) {
                ReporterHolder.getReporter().reportException(outOfMemoryError);
            }

            // Null after a filter error or an out-of-memory error, both already reported.
            return null;
        }

        protected void deliverResult(ImageFilter.CanvasTarget canvasTarget) {
            if (getPluginServices() == null) {
                return;
            }

            // Progress is hidden before the started check, so a stopped plugin is not left showing
            // it.
            if (showBusy) {
                getPluginServices().hideProgress();
            }

            if (!isStarted()) {
                return;
            }

            // A failed blur ends the plugin with an error only when there is no previous blurred
            // bitmap; otherwise the older blur stays in place.
            if (canvasTarget == null) {
                if (blurredBitmap == null) {
                    ReporterHolder.getReporter().reportException(new Exception("Blur image failed"));
                    getPluginServices().finishPlugin(false);
                    Toast.makeText(getContext(), StringIds.error_generic2,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Bitmap blurredBitmap = canvasTarget.getBitmap();

                if (blurredBitmap != null) {
                    // The new bitmap replaces the field, and the next onDraw composites with it.
                    PluginFocus.this.blurredBitmap = blurredBitmap;
                    invalidate();
                }
            }
        }
    }
}
