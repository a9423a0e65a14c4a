/*
 * Implements a transition in which a bitmap sweeps across, covered in scattered copies of a shape
 * with a hollow copy cut from its centre. Meanwhile the outgoing layer is pushed out and the
 * incoming one is pulled in. apply splits the transition into three equal units and places
 * keyframes at their boundaries on one or two shape clips and on the existing layers. The bitmap
 * is drawn lazily by a media source that both shape clips share, so it is rendered once until
 * released. Subclasses supply only the path and the three colours.
 */
package app.video.transition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import app.imaging.LoadError;
import com.ixneren.common.android.PathData;
import com.ixneren.common.android.video.MediaSource;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;
import geometry.Point2;

import java.util.Random;

abstract class SlidingShapeEffect extends Transition {
    private static final Interpolator accelerateInterpolator = new AccelerateInterpolator();
    private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();

    private PathData shape;
    private int backgroundColor;
    private int fillColor;
    private int strokeColor;

    SlidingShapeEffect(String transitionIdentifier, int styleRes, PathData shape, int backgroundColor, int fillColor, int strokeColor) {
        super(transitionIdentifier, styleRes);
        this.shape = shape;
        this.backgroundColor = backgroundColor;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        // The outgoing layer stops moving before the shape sweeps in, and the incoming one starts
        // its own motion only afterwards.
        setExitMotion(ExitMotion.FREEZE_BEFORE_TRANSITION_STARTS);
        setEntryMotion(EntryMotion.START_MOVING_AFTER_TRANSITION_ENDS);
    }

    private void addShapeLayer(VideoTimeline timeline, int offset, int duration, int offsetUnit, float previewAspectRatio, boolean isFirstTransition) {
        // Caches the rendered bitmap; release drops it, so the next loadBitmap draws it again with
        // a fresh random pattern.
        MediaSource mediaSource = new MediaSource() {
            private Bitmap bitmap;
            
            @Override
            public boolean isLoaded() {
                return bitmap != null;
            }

            @Override
            public void release(Context context) {
                bitmap = null;
            }

            @Override
            public Bitmap loadBitmap(Context context, int width,
                    int height) {
                if (bitmap == null) {
                    try {
                        bitmap = renderShapeBitmap(previewAspectRatio);
                    } catch (OutOfMemoryError e) {
                        // On out-of-memory the bitmap stays null, so loadBitmap returns null and
                        // isLoaded stays false.
                        setError(LoadError.OUT_OF_MEMORY);
                    }
                }
                return bitmap;
            }
            
            @Override
            public Bitmap getBitmap() {
                return bitmap;
            }

            @Override
            public String getKey() {
                // Built from the identity hash of this anonymous source, so each addShapeLayer
                // call gets its own key while the two clips below share one.
                return "slidingpath:" + hashCode();
            }

            @Override
            public float getAspectRatio(Context context) {
                return previewAspectRatio;
            }
        };

        // Skipped when apply was given no previous layer, leaving only the leaving clip.
        if (!isFirstTransition) {
            TimelineLayer enteringTransitionLayer = timeline.addSourceClip(mediaSource, offset, duration);
            enteringTransitionLayer.setScaleXRange(5.0f, 1.0f);
            
    
            // The clip reaches scaleX 1.0 and x = 0 after one unit, then moves to x = 2 by the end
            // of the second unit.
            enteringTransitionLayer.animateScaleX(offset + offsetUnit, 1.0f, decelerateInterpolator);
            enteringTransitionLayer.setPositionBounds(0.0f, 0.0f, 2.0f, 0.0f);
            enteringTransitionLayer.animatePosition(offset + offsetUnit, 0.0f, 0.0f);
            enteringTransitionLayer.animatePosition(offset + offsetUnit * 2, 2.0f, 0.0f);
        }

        TimelineLayer leavingTransitionLayer =  timeline.addSourceClip(mediaSource, offset, duration);
        // Mirrors the entering clip: it is held at x = -2 for the first unit and reaches x = 0 and
        // scaleX 1.0 at the end of the second.
        leavingTransitionLayer.animateScaleXRange(1.0f, 5.0f, accelerateInterpolator);
        leavingTransitionLayer.animateScaleX(offset + offsetUnit * 2, 1.0f);
        leavingTransitionLayer.setPositionBounds(-2.0f, 0.0f, 0.0f, 0.0f);
        leavingTransitionLayer.animatePosition(offset + offsetUnit, -2.0f, 0.0f);
        leavingTransitionLayer.animatePosition(offset + offsetUnit * 2, 0.0f, 0.0f);
    }

    private Bitmap renderShapeBitmap(float previewAspectRatio) {
        // Width is fixed at 800 and height follows the preview ratio, e.g. a ratio of 1.6 gives
        // 800 x 500.
        Bitmap newBitmap = Bitmap.createBitmap(800, (int)(800.0f / previewAspectRatio), Bitmap.Config.ARGB_8888);
        newBitmap.eraseColor(backgroundColor);

        Canvas canvas = new Canvas(newBitmap);
        RectF shapeBounds = shape.getBounds();
        Matrix matrix = new Matrix();
        Path path = new Path();
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);

        Random r = new Random();

        // The largest uniform scale that fits the shape's bounds inside the bitmap; the scattered
        // and centre copies are fractions of it.
        float maxScale = Math.min(canvas.getWidth() / shapeBounds.width(), canvas.getHeight() / shapeBounds.height());

        // Sixty-four copies at 3% to 13% of the maximum scale, rotated by -10 to 9 degrees, spread
        // over 5% to 95% of the width and all of the height, each with alpha 64 to 191.
        for (int i = 0; i < 64; i++) {
            matrix.reset();

            float randomScale = maxScale * (0.03f + 0.1f * r.nextFloat());
            matrix.postScale(randomScale, randomScale);
            matrix.postRotate(r.nextInt(20) - 10);
            float randomTranslateX = (0.05f + 0.9f * r.nextFloat()) * canvas.getWidth();
            float randomTranslateY = 1.0f * r.nextFloat() * canvas.getHeight();
            matrix.postTranslate(randomTranslateX, randomTranslateY);
            shape.getPath().transform(matrix, path);
            p.setColor(fillColor);
            p.setAlpha(64 + r.nextInt(128));
            canvas.drawPath(path, p);
        }

        matrix.reset();
        float scaleDown = 0.5f;
        matrix.postScale(maxScale * scaleDown, maxScale * scaleDown);
        // A half-size copy with the path's own origin placed at the bitmap centre.
        matrix.postTranslate(canvas.getWidth()/2, canvas.getHeight()/2);
        shape.getPath().transform(matrix, path);
        Paint clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        // CLEAR mode erases the pixels inside the centre shape to full transparency, through both
        // the background and the scattered copies, so whatever lies beneath shows through.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPath(path, clearPaint);

        p.setColor(strokeColor);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(4f);
        // Outlines the cleared shape with a 4-pixel stroke in strokeColor.
        canvas.drawPath(path, p);
        return newBitmap;
    }

    private int shapeDuration(int effectDurationMs) {
        // A third of the effect duration, capped at 3000; e.g. 6000 gives 1980.
        return Math.min(3000, (int)(0.33f * effectDurationMs));
    }

    @Override
    public int getDuration(int effectDurationMs) {
        return shapeDuration(effectDurationMs);
    }

    @Override
    public int getPreludeDuration(int effectDurationMs) {
        // The prelude spans the whole transition here, unlike the flag effect, which uses half.
        return shapeDuration(effectDurationMs);
    }

    @Override
    public void apply(Context context, VideoTimeline timeline, TimelineLayer prevLayer, TimelineLayer nextLayer,
            int effectDurationMs, int outputFps, Random random) {
        // The float from getPreferredSize is used as the aspect ratio for both the rendered bitmap
        // and the media source.
        float previewAspectRatio = nextLayer.getPreferredSize(context);
        int effectStartFrame = nextLayer.getStartFrame();
        int transitionDuration = shapeDuration(effectDurationMs);
        // With a 1980 transition, offsetUnit is 660, so keyframes fall at +660 and +1320, and the
        // bounce adds +396 and +1584.
        int offsetUnit = transitionDuration / 3;

        addShapeLayer(timeline, effectStartFrame, transitionDuration, offsetUnit, previewAspectRatio, prevLayer == null);

        if (prevLayer != null) {
            // Holds the previous layer in place for one unit, then shifts it two units along x
            // during the second, starting from its current position rather than from the origin.
            Point2 prevLayerStart = prevLayer.getPositionAt(effectStartFrame);
            prevLayer.animatePosition(effectStartFrame + offsetUnit, prevLayerStart.x, prevLayerStart.y);
            prevLayer.animatePosition(effectStartFrame + offsetUnit * 2, prevLayerStart.x + 2.0f, prevLayerStart.y);
            // Stays opaque until +2 units, then drops to zero one step later, once the shape has
            // covered it.
            prevLayer.animateAlpha(effectStartFrame + offsetUnit * 2, 1.0f);
            prevLayer.animateAlpha(effectStartFrame + offsetUnit * 2 + 1, 0.0f);

            float prevScaleX = prevLayer.getScaleXAt(effectStartFrame);
            prevLayer.animateScaleX(effectStartFrame + 1, prevScaleX);
            // Scale is held until 60% of the first unit, shrinks to 85% by the unit's end and
            // stays there to the end of the transition; with unit 660 the shrink runs from +396 to
            // +660.
            int bounceMidPoint = (int)(effectStartFrame + offsetUnit * 0.6f);
            prevLayer.animateScaleX(bounceMidPoint, prevScaleX);
            prevLayer.animateScaleX(effectStartFrame + offsetUnit, prevScaleX * 0.85f);
            prevLayer.animateScaleX(effectStartFrame + transitionDuration, prevScaleX * 0.85f);
        }

        // The next layer waits at x = -2 for one unit and slides to 0 during the second. It then
        // grows from 85% back to full width by 2.4 units.
        nextLayer.animatePosition(effectStartFrame, -2.0f, 0.0f);
        nextLayer.animatePosition(effectStartFrame + offsetUnit, -2.0f, 0.0f);
        nextLayer.animatePosition(effectStartFrame + offsetUnit * 2, 0.0f, 0.0f);
        nextLayer.animateScaleX(effectStartFrame + offsetUnit, 0.85f);
        nextLayer.animateScaleX(effectStartFrame + offsetUnit * 2, 0.85f);
        nextLayer.animateScaleX((int)(effectStartFrame + offsetUnit * 2.4f), 1.0f);
    }
}
