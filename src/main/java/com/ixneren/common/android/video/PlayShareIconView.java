/*
 * A square, touchable round icon that shows either a play triangle or a share glyph. onMeasure
 * forces the view square from its measured height. onSizeChanged then renders the chosen glyph
 * twice into two square bitmaps: one on a translucent grey circle and one on the theme color.
 * onTouchEvent sets the pressed flag and calls invalidate, so onDraw switches between the two
 * prerendered bitmaps. No drawing happens until the first non-zero size change has created the
 * bitmaps.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.ixneren.common.android.ThemeUtils;

public class PlayShareIconView extends View {

    public static enum IconType {PLAY, SHARE};

    /**
     * Fixed at construction; chooses which path onSizeChanged builds.
     */
    private IconType iconType;

    /**
     * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; onDraw uses it to pick the bitmap.
     */
    private boolean pressed = false;
    private Bitmap playBitmap;
    private Bitmap shareBitmap;

    public PlayShareIconView(Context context, IconType iconType) {
        super(context);
        this.iconType = iconType;
    }

    /**
     * Fills a circle of radius 0.44 of the bitmap width at its centre, then fills the glyph path
     * twice: once in the circle color and once in translucent white (0xc0FFFFFF) over it. For a
     * 100 px bitmap the circle has radius 44.
     */
    private void drawIcon(Bitmap bitmap, Path iconPath, Paint p, int circleColor){
        Canvas c = new Canvas(bitmap);

        float r = bitmap.getWidth() * 0.44f;

        p.setStyle(Paint.Style.FILL);
        p.setColor(circleColor);
        c.drawCircle(bitmap.getWidth() * 0.5f, bitmap.getHeight() * 0.5f, r, p);

        c.drawPath(iconPath, p);
        p.setColor(0xc0FFFFFF);
        c.drawPath(iconPath, p);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The pressed state shows the theme-colored bitmap, and the normal state shows the grey
        // one.
        if (pressed) {
            canvas.drawBitmap(shareBitmap, 0, 0, null);
        } else {
            canvas.drawBitmap(playBitmap, 0, 0, null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int eventBarHeight = getMeasuredHeight();
        int eventBarWidth = eventBarHeight;

        // Measures again with the width set to the measured height, so the view is always square
        // and the w x w bitmaps fill it.
        super.onMeasure(MeasureSpec.makeMeasureSpec(eventBarWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(eventBarHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Skips zero sizes and repeat calls with unchanged dimensions, so the bitmaps are only
        // rebuilt when the size really changes.
        if (w == 0 || h==0 || (w == oldw && h == oldh)) {
            return;
        }

        playBitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
        shareBitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);

        float _w = w;
        // For w = 100 the margin is 33, so the play triangle has corners (38,33), (72,50) and
        // (38,67) once the 5 px padding is added.
        int margin = (int) (_w * 0.33f);

        Path iconPath = new Path();

        switch (iconType) {
            case PLAY:
                float playPadding = _w * 0.05f;
                iconPath.moveTo(margin + playPadding, margin);
                // w / 2 is integer division, so for w = 101 the tip sits at y = 50.
                iconPath.lineTo(w - margin + playPadding, w / 2);
                iconPath.lineTo(margin + playPadding, w - margin);
                iconPath.close();
                break;

            case SHARE:
                // WINDING fill makes the overlapping circles and bars fill as one shape, with no
                // holes where they overlap.
                iconPath.setFillType(Path.FillType.WINDING);
                // For w = 100 this gives circles of radius 6 at (32,50), (62,35) and (62,65),
                // joined by bars 4 px thick.
                float r = _w * 0.06f;
                float x1 = _w * 0.32f;
                float x2 = _w * 0.62f;
                float y1 = _w * 0.35f;
                float y2 = _w - y1;
                float yc = _w * 0.50f;

                iconPath.addCircle(x1, yc, r, Path.Direction.CW);
                iconPath.addCircle(x2, y1, r, Path.Direction.CW);
                iconPath.addCircle(x2, y2, r, Path.Direction.CW);

                float stick = _w * 0.02f;

                iconPath.moveTo(x1, yc - stick);
                iconPath.lineTo(x2, y1 - stick);
                iconPath.lineTo(x2, y1 + stick);
                iconPath.lineTo(x1, yc + stick);
                iconPath.close();

                iconPath.moveTo(x1, yc - stick);
                iconPath.lineTo(x2, y2 - stick);
                iconPath.lineTo(x2, y2 + stick);
                iconPath.lineTo(x1, yc + stick);
                iconPath.close();

                break;
        }

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Both bitmaps reuse the same path and Paint; drawIcon resets the color and style on each
        // call.
        drawIcon(playBitmap, iconPath, p, 0x80333333);
        drawIcon(shareBitmap, iconPath, p, ThemeUtils.getThemeColor(getContext()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();

        float x = event.getX();
        float y = event.getY();

        if (action == MotionEvent.ACTION_DOWN) {
            pressed = true;
            invalidate();
        } else if (action == MotionEvent.ACTION_UP) {
            if (pressed) {
                pressed = false;
                invalidate();

                // A click fires only when the finger is lifted inside the view bounds; lifting
                // outside just clears the pressed state.
                if (x > 0 && y >= 0 && x < getWidth() && y < getHeight()) {
                    performClick();
                }
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            if (pressed) {
                pressed = false;
                invalidate();
            }
        }

        // Consumes every event, including ACTION_DOWN, so the view keeps receiving the matching
        // ACTION_UP or ACTION_CANCEL.
        return true;
    }
}
