/*
 * Rasterises a vector path into a bitmap on request, filling it and optionally stroking it, and
 * reports the size value as its aspect ratio. Until loadBitmap has run, getBitmap returns null and
 * isLoaded is false; release drops the bitmap reference.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import app.imaging.LoadError;
import geometry.FloatMath;

public class PathImage extends MediaSource {

  private Bitmap bitmap;
  private Path path;
  private float size, strokeWidth;
  private int fillColor, strokeColor;
  private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Matrix matrix = new Matrix();

  public PathImage(Path path, float size, int fillColor) {
    this.path = path;
    this.size = size;
    this.fillColor = fillColor;
    this.strokeColor = strokeColor;
    this.strokeWidth = strokeWidth;
  }

  public PathImage(Path path, float size, int fillColor, int strokeColor, float strokeWidth) {
    this.path = path;
    this.size = size;
    this.fillColor = fillColor;
    this.strokeColor = strokeColor;
    this.strokeWidth = strokeWidth;
  }

  @Override
  public Bitmap getBitmap() {
    return bitmap;
  }

  @Override
  public String getKey() {
    return "path:" + path.toString() + ":" + fillColor + ":" + strokeColor + ":" + strokeWidth;
  }

  @Override
  public float getAspectRatio(Context context) {
    return size;
  }

  @Override
  public boolean isLoaded() {
    return bitmap != null;
  }

  @Override
  public Bitmap loadBitmap(Context context, int width, int height) {
    int maxWidth = FloatMath.min(width, 2048);
    int maxHeight = FloatMath.min(height, 2048);
    // The bitmap is half the capped width wide and shaped by size: width 1080, height 1920 and
    // size 2 give 540 by 270, while size 0.5 gives 960 by 1920.
    int w = maxWidth / 2, h = maxHeight;
    if (size >= 1) {
      h = (int)(w / size);
    } else {
      w = (int)(maxHeight * size);
    }

    try {
      bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      matrix.reset();
      // Both axes are scaled by the bitmap width and the origin moved to the centre, so path
      // coordinates are read in units of bitmap width around the middle.
      matrix.postScale(bitmap.getWidth(), bitmap.getWidth());
      matrix.postTranslate(bitmap.getWidth() * 0.5f, bitmap.getHeight() * 0.5f);

      Path p = new Path();
      path.transform(matrix, p);

      // A colour of 0 skips the fill; the stroke needs both a non-zero colour and a non-zero
      // width.
      if (fillColor != 0) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        canvas.drawPath(p, paint);
      }

      if (strokeColor != 0 && strokeWidth != 0) {
        paint.setStyle(Paint.Style.STROKE);
        // Stroke width is a fraction of the bitmap width.
        paint.setStrokeWidth(strokeWidth * w);
        paint.setColor(strokeColor);
        canvas.drawPath(p, paint);
      }

      clearError();
    } catch (OutOfMemoryError oomE) {
      // On OutOfMemoryError the error is recorded and the bitmap field is returned as it stood.
      setError(LoadError.OUT_OF_MEMORY);
    }
    return bitmap;
  }

  @Override
  public void release(Context context) {
    bitmap = null;

  }

}
