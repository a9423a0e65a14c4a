/*
 * Wraps another media source and exposes a sub-rectangle of its bitmap, with crop edges given as
 * fractions of the source's width and height. Loading goes through the wrapped source first, then
 * copies the crop region into a new bitmap kept until release; a failed load copies the wrapped
 * source's error.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.imaging.LoadError;

import geometry.FloatMath;

public class CroppedSource extends MediaSource {

  private MediaSource source;
  private String key;
  private float cropLeft, cropTop, cropRight, cropBottom;

  private Bitmap croppedBitmap = null;

  public CroppedSource(MediaSource source, float cropLeft, float cropTop,
      float cropRight, float cropBottom) {
    this.source = source;

    this.cropLeft = cropLeft;
    this.cropTop = cropTop;
    this.cropRight = cropRight;
    this.cropBottom = cropBottom;

    // The key extends the wrapped source's key with the crop edges, so different crops of one
    // source are cached separately while caches can still reach the wrapped source by its own key.
    key = source.getKey() + "-cut:" + cropLeft + "," + cropTop + "," + cropRight + "," + cropBottom;
  }

  @Override
  public Bitmap getBitmap() {
    return croppedBitmap;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public float getAspectRatio(Context context) {
    float srcAspectRatio = source.getAspectRatio(context);

    // Scales the source ratio by the crop's width and height fractions; a 16:9 source (1.778)
    // cropped to left 0, right 0.5, top 0, bottom 1 gives 0.889.
    return srcAspectRatio * (cropRight - cropLeft) / (cropBottom - cropTop);
  }

  @Override
  public boolean isLoaded() {
    return croppedBitmap != null;
  }

  @Override
  public synchronized Bitmap loadBitmap(Context context, int maxWidth, int maxHeight) {
    if (croppedBitmap == null) {
      Bitmap srcBitmap = source.loadBitmap(context, maxWidth, maxHeight);
      if (srcBitmap == null) {
        setError(source.getError());
      } else {
        //crop
        try {
          // A 1000-pixel-wide source with left 0.25 and right 0.75 gives round(500.1) = 500.
          int croppedBitmapWidth = FloatMath.round(srcBitmap.getWidth() * (cropRight - cropLeft) + 0.1f);
          int croppedBitmapHeight = FloatMath.round(srcBitmap.getHeight() * (cropBottom - cropTop) + 0.1f);
          Bitmap cb = Bitmap.createBitmap(croppedBitmapWidth, croppedBitmapHeight,
              srcBitmap.getConfig());
          if (cb != null) {
            Canvas c = new Canvas(cb);
            // Drawing at the negative offset of the crop's left and top edges moves the crop
            // region to the canvas origin; pixels outside the new bitmap are clipped.
            c.drawBitmap(srcBitmap, -FloatMath.round(srcBitmap.getWidth() * cropLeft),
                -FloatMath.round(srcBitmap.getHeight() * cropTop), null);
            // If createBitmap yields null no error is set and croppedBitmap stays null, so the
            // next call tries again.
            this.croppedBitmap = cb;
          }
        } catch (java.lang.OutOfMemoryError e) {
          setError(LoadError.OUT_OF_MEMORY);
        }
      }
    }
    return croppedBitmap;
  }

  @Override
  public void release(Context context) {
    if (croppedBitmap != null) {
      // Only drops this reference; the wrapped source keeps its own bitmap until it is released
      // itself.
      croppedBitmap = null;
    }
  }

  public MediaSource getSource() {
    return this.source;
  }

}
