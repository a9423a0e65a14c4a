/*
 * Draws a difference-game image on top of ZoomImageView's zoom and pan. Found points are
 * normalized 0..1 image coordinates; each draw maps them through the current image matrix, so the
 * green circles follow the zoom. A touch highlight is stored in bitmap pixels and cleared by a
 * delayed task. A focus region both starts a zoom animation and dims the four strips around it.
 */
package com.ixneren.photosuite.games.diffgame;

import AppResources.Drawables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;

import com.ixneren.common.android.DensityUtils;

import geometry.Point2;

import java.util.ArrayList;
import java.util.List;

/**
 * A zoomable image view that circles the points the user has already found,
 * can show a temporary marker at a touched spot and can dim everything outside a region.
 */
public class DiffImageView extends ZoomImageView {

    /**
     * Holds DiffPoint objects in normalized coordinates, and onDraw casts each one back.
     */
    private List points = new ArrayList();
    private Point2 highlightPoint;
    private Bitmap highlightBitmap;
    private Paint markerPaint;

    private float regionLeft;
    private float regionRight;
    private float regionTop;
    private float regionBottom;

    /**
     * Scratch arrays and matrix reused by onDraw and showHighlight, so no allocation happens per
     * frame.
     */
    private float[] matrixValues = new float[9];
    /**
     * Circle radius in pixels at the fit scale; onDraw scales it with the zoom.
     */
    private int markerRadius;

    private boolean hasRegion = false;
    private Paint dimPaint = new Paint();
    private Matrix inverseMatrix = new Matrix();
    private float[] touchPoint = new float[2];

    public DiffImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    private Point2 pointToView(DiffPoint point) {
        return imagePointToView(point.getX(), point.getY());
    }

    /**
     * Maps normalized image coordinates (0..1) to view coordinates.
     */
    private Point2 imagePointToView(float imageX, float imageY) {
        float[] coords = new float[2];
        Bitmap bitmap = getBitmap();
        // Example: with a 1000x800 bitmap, (0.5, 0.25) becomes bitmap pixel (500, 200) before the
        // matrix maps it into the view.
        coords[0] = imageX * bitmap.getWidth();
        coords[1] = imageY * bitmap.getHeight();
        getImageMatrix().mapPoints(coords);
        return new Point2(coords[0], coords[1]);
    }

    public void init(Context context) {
        markerPaint = new Paint();
        markerPaint.setAntiAlias(true);
        markerPaint.setColor(Color.GREEN);
        markerPaint.setStrokeWidth(DensityUtils.dpToPx(context, 2.0f));
        markerPaint.setStyle(Paint.Style.STROKE);

        // A semi-transparent grey fill used for the dimmed area outside the region.
        dimPaint.setColor(0xa0606060);
        dimPaint.setStyle(Paint.Style.FILL);

        markerRadius = (int) DensityUtils.dpToPx(context, 24.0f);
    }

    public void addPoint(DiffPoint point) {
        points.add(point);
        invalidate();
    }

    public void clearPoints() {
        points.clear();
        invalidate();
    }

    /**
     * Invalidates only when a region was shown, which avoids a needless redraw.
     */
    public void clearRegion() {
        if (hasRegion) {
            hasRegion = false;
            invalidate();
        }
    }

    /**
     * Zooms to the given region and dims the image outside it (normalized image coordinates 0..1).
     */
    public void setRegion(float left, float top, float right, float bottom) {
        hasRegion = true;
        regionLeft = left;
        regionTop = top;
        regionRight = right;
        regionBottom = bottom;
        // Animates toward the region's centre at 1.5 times the fit scale; for example, a region of
        // (0.2,0.4)-(0.6,0.8) centres on (0.4, 0.6).
        startAnimation((left + right) / 2f, (top + bottom) / 2f, 1.5f);
        invalidate();
    }

    public void showHighlight(float touchX, float touchY, int duration) {
        touchPoint[0] = touchX;
        touchPoint[1] = touchY;
        // The inverse matrix turns view touch coordinates into bitmap pixels, so the marker stays
        // on the same image spot while the user zooms or pans.
        getImageMatrix().invert(inverseMatrix);
        inverseMatrix.mapPoints(touchPoint);

        final Point2 highlightPoint = this.highlightPoint = new Point2(touchPoint[0], touchPoint[1]);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Compares by identity: if a newer highlight has replaced this one, the old timer
                // leaves the newer marker alone.
                if (DiffImageView.this.highlightPoint == highlightPoint) {
                    DiffImageView.this.highlightPoint = null;
                    invalidate();
                }
            }
        }, duration);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Object o : points) {
            DiffPoint point = (DiffPoint) o;
            Point2 p = pointToView(point);
            getImageMatrix().getValues(matrixValues);
            // The matrix scales x and y equally, so MSCALE_Y gives the zoom; at the fit scale the
            // radius equals markerRadius, and at twice that scale it doubles.
            float scale = matrixValues[Matrix.MSCALE_Y];
            float radius = markerRadius * (scale / getScaleFit());
            canvas.drawCircle(p.x, p.y, radius, markerPaint);
        }

        if (highlightPoint != null) {
            touchPoint[0] = highlightPoint.x;
            touchPoint[1] = highlightPoint.y;
            getImageMatrix().mapPoints(touchPoint);
            // Builds the tinted marker once and caches it; SRC_IN keeps the source's alpha shape
            // and fills it with the red color.
            if (highlightBitmap == null) {
                Bitmap srcBitmap = BitmapFactory.decodeResource(getResources(), Drawables.highlight_marker);

                highlightBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas shapeCanvas = new Canvas(highlightBitmap);
                Paint paint = new Paint();
                paint.setColorFilter(new PorterDuffColorFilter(0xffff6060, PorterDuff.Mode.SRC_IN));
                shapeCanvas.drawBitmap(srcBitmap, 0, 0, paint);
            }
            // Centers the marker bitmap on the mapped point.
            canvas.drawBitmap(highlightBitmap, touchPoint[0] - highlightBitmap.getWidth() / 2, touchPoint[1] - highlightBitmap.getHeight() / 2, null);
        }

        if (hasRegion) {
            Point2 topLeft = imagePointToView(regionLeft, regionTop);
            Point2 bottomRight = imagePointToView(regionRight, regionBottom);

            // Top and bottom span the full width, while left and right cover only the region's
            // height, so no strip overlaps and darkens twice.
            canvas.drawRect(0, 0, getWidth(), topLeft.y, dimPaint); // top
            canvas.drawRect(0, bottomRight.y, getWidth(), getHeight(), dimPaint); // bottom
            canvas.drawRect(0, topLeft.y, topLeft.x, bottomRight.y, dimPaint); //left
            canvas.drawRect(bottomRight.x, topLeft.y, getWidth(), bottomRight.y, dimPaint); //right
        }
    }
}
