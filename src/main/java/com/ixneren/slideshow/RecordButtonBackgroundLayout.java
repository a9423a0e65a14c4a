/*
 * Draws a red backdrop behind the layout's children: it grows as a circle from the centre after a
 * switch to ACTIVE and shrinks back after a switch to STOPPED. setState records when the state
 * changed and requests a redraw. onDraw turns the elapsed time into animation progress and keeps
 * requesting frames until the duration has passed; after that, ACTIVE fills the whole view and
 * STOPPED draws nothing.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;

import geometry.Interpolation;

public class RecordButtonBackgroundLayout extends RelativeLayout {

    private static int ACTIVE_DURATION = 700;
    private static int STOPPED_DURATION = 400;
    private static Interpolator interpolator = new DecelerateInterpolator();

    private float centerX;
    private float centerY;
    private float maxRadius;
    private RecordState state = RecordState.STOPPED;

    private Paint paint;
    /**
     * Starts at 0, so the first draw is far past any duration and the initial STOPPED state draws
     * nothing.
     */
    private long stateChangedAt;

    public RecordButtonBackgroundLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // ViewGroups skip onDraw by default, so without this the backdrop would never appear.
        setWillNotDraw(false);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xfff44336);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        long dt = System.currentTimeMillis() - stateChangedAt;
        int duration = state == RecordState.ACTIVE ? ACTIVE_DURATION : STOPPED_DURATION;

        if (dt > duration) {
            if (state == RecordState.ACTIVE) {
                canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            }
        } else {
            float t = Interpolation.remap(0, duration, (int) dt, 0, 1);
            if (state == RecordState.STOPPED) {
                // Runs the growth backwards for STOPPED; for example, dt 100 of 400 gives 0.25,
                // which becomes 0.75, so the circle shrinks.
                t = 1 - t;
            }

            t = interpolator.getInterpolation(t);

            canvas.drawCircle(centerX, centerY, maxRadius * t, paint);
            // Requests the next frame; redrawing stops once dt passes the duration.
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Half the diagonal, so a full-size circle reaches the corners; a 200x100 view gives
        // sqrt(100^2 + 50^2), about 111.8.
        maxRadius = (float) Math.sqrt(h * 0.5f * h * 0.5f + w * 0.5f * w * 0.5f);
        centerX = w * 0.5f;
        centerY = h * 0.5f;
    }

    public void setState(RecordState newState) {
        if (state != newState) {
            state = newState;
            stateChangedAt = System.currentTimeMillis();
            invalidate();
        }
    }

    public enum RecordState {
        ACTIVE, STOPPED
    }
}
