/*
 * Draws a save control in four states. SAVE shows a downward arrow over a base line, and SAVING
 * adds a rotating arc that stretches and shrinks. SAVED pops in a filled circle with a tick and
 * ERROR a filled triangle with an exclamation mark, each over 220 ms. setState records the change
 * time, which onDraw uses both as the SAVING rotation origin and as the pop-in clock, clearing it
 * after a pop-in. onDraw relies on the icon paths, stroke and circle size that onSizeChanged
 * builds.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import geometry.FloatMath;
import geometry.Interpolation;

public class SaveButton extends View {

    public enum SaveState {
        SAVE,
        SAVING,
        SAVED,
        ERROR
    }

    private SaveState state = SaveState.SAVE;
    private int color = 0xFF888888;

    private float iconSize;
    private float strokeWidth;
    private float circleRadius;
    private int savingColor;
    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path savePath;
    private Path savedPath;
    private Path errorPath;
    private Path drawPath = new Path();
    private Matrix matrix = new Matrix();
    private RectF arcRect = new RectF();
    /**
     * Becomes 0 once a SAVED or ERROR pop-in finishes. While it is nonzero, the arrow is still
     * drawn underneath.
     */
    private long stateChangeTime = 0;

    public SaveButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    private void initPaints(Context context) {
        strokePaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStyle(Paint.Style.FILL);
        savingColor = ThemeUtils.getAccentColor(getContext());
    }

    public SaveState getState() {
        return state;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();

        if (w == 0 || h == 0) {
            return;
        }

        // Uses integer halves, so an odd size puts the centre half a pixel up and to the left.
        float cx = w / 2;
        float cy = h / 2;
        long time = System.currentTimeMillis();

        // Keeps the arrow under the growing SAVED or ERROR shape until the pop-in ends, instead of
        // removing it at the moment the state changes.
        if (state == SaveState.SAVE || state == SaveState.SAVING || stateChangeTime > 0) {
            strokePaint.setColor(color);
            drawPath.set(savePath);
            matrix.reset();
            matrix.postTranslate(cx, cy);
            drawPath.transform(matrix);
            canvas.drawPath(drawPath, strokePaint);
        }

        if (state == SaveState.SAVING) {
            int duration = 1000;
            float angle = Interpolation.remap(0, duration, (int)(time - stateChangeTime) % duration, 0, 360);
            // The sweep swings between 30 and 120 degrees: 30 at angle 0, 120 at angle 180 where
            // sin(90°) is 1, and 30 again at 360.
            float size = (float)Math.sin(Math.toRadians(angle / 2)) * 90 + 30;
            drawPath.reset();

            // Insets the arc from the icon edge by one stroke width.
            float arcSize = iconSize - strokeWidth;
            arcRect.set(cx - arcSize, cy - arcSize, cx + arcSize, cy + arcSize);
            drawPath.arcTo(arcRect, angle, size);
            strokePaint.setColor(savingColor);
            canvas.drawPath(drawPath, strokePaint);

            invalidate();
        }

        if (state == SaveState.SAVED) {
            int duration = 220;

            float scale = 1;
            if (stateChangeTime > 0) {
                int t = (int) (time - stateChangeTime);
                if (t >= duration) {
                    stateChangeTime = 0;
                } else {
                    // Grows the circle from 20% to full size. The tick appears once scale passes
                    // 0.8, which is 165 ms into the 220 ms.
                    scale = Interpolation.remap(0f, duration, t, 0.2f, 1f);
                }
                invalidate();
            }

            fillPaint.setColor(color);
            canvas.drawCircle(cx, cy, circleRadius * scale, fillPaint);

            if (scale > .8f) {
                strokePaint.setColor(Color.WHITE);
                drawPath.set(savedPath);
                matrix.reset();
                matrix.postTranslate(cx, cy);
                drawPath.transform(matrix);
                canvas.drawPath(drawPath, strokePaint);
            }
        }

        if (state == SaveState.ERROR) {
            int duration = 220;

            float scale = 1;
            if (stateChangeTime > 0) {
                int t = (int) (time - stateChangeTime);
                if (t >= duration) {
                    stateChangeTime = 0;
                } else {
                    scale = Interpolation.remap(0f, duration, t, 0.2f, 1f);
                }
                invalidate();
            }

            fillPaint.setColor(color);
            drawPath.reset();
            // The triangle apex is 0.9 radius above the centre, the base 0.8 radius below it and
            // 1.92 radii wide, all scaled with the pop-in.
            drawPath.moveTo(cx, cy - .9f * circleRadius * scale);
            drawPath.lineTo(cx - .96f*circleRadius * scale, cy + .8f * circleRadius * scale);
            drawPath.lineTo(cx + .96f*circleRadius * scale, cy + .8f * circleRadius * scale);
            drawPath.close();
            canvas.drawPath(drawPath, fillPaint);

            if (scale > .8f) {
                strokePaint.setColor(Color.WHITE);
                drawPath.set(errorPath);
                matrix.reset();
                matrix.postTranslate(cx, cy);
                drawPath.transform(matrix);
                canvas.drawPath(drawPath, strokePaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (w == 0 || h == 0) {
            return;
        }

        // Sets the icon half-size to half the smaller side, capped at 48 dp. Path coordinates are
        // centred on the origin and scaled by twice this value, so ±0.5 reaches iconSize from the
        // centre, and onDraw translates them to the view centre.
        iconSize = Math.min(w, h) * 0.5f;
        iconSize = FloatMath.min(iconSize, DensityUtils.dpToPx(getContext(), 48));

        String iconPath = "M 0 -.25 L 0 .125 M -.18 -.04 L 0 .125 L .18 -.04 M -.33 .28 L .33 .28";
        savePath = PathData.parse(iconPath).scale(iconSize * 2).build();

        String savedPath = "M -.26 -.03 L -.08 .135 L .25 -.2";
        this.savedPath = PathData.parse(savedPath).scale(iconSize * 2).build();

        String errorPath = "M 0 -.1 L 0 0.08 M 0 .14 L 0 .2";
        this.errorPath = PathData.parse(errorPath).scale(iconSize * 2).build();

        // For example, an iconSize of 30 px gives a 3.6 px stroke and a circle radius of about 25
        // px.
        strokeWidth = iconSize * 0.12f;
        strokePaint.setStrokeWidth(strokeWidth);
        circleRadius = iconSize * 0.833f;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    /**
     * Setting the current state again leaves any running animation alone. Any other state restarts
     * the clock.
     */
    public void setState(SaveState state) {
        if (state == this.state) {
            return;
        }

        this.state = state;
        this.stateChangeTime = System.currentTimeMillis();

        invalidate();
    }
}
