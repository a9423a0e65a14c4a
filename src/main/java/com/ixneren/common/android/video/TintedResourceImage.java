/*
 * Decodes an image resource once, optionally hue-shifts it through a colour matrix, and keeps the
 * result until release. The tint value serves as the hue input and, with the resource id, forms
 * the key; a tint of 0 leaves the decoded bitmap untouched.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import app.imaging.LoadError;

public class TintedResourceImage extends MediaSource {

  private int resourceId;
  private int tintColor;
  /**
   * Volatile so that threads calling isLoaded or getBitmap see the bitmap published by the
   * synchronised loader.
   */
  private volatile Bitmap bitmap;
  private String key;

  public TintedResourceImage(int resourceId) {
    this(resourceId, 0);
  }

  public TintedResourceImage(int resourceId, int tintColor) {
    this.resourceId = resourceId;
    this.tintColor = tintColor;
    key = "res:" + resourceId + " color: " + tintColor;
  }

  /**
   * Draws the decoded bitmap through the tint filter into a new bitmap, which is returned.
   */
  private Bitmap tintBitmap(Bitmap source) {
    Paint tintPaint = new Paint();
    ColorFilter tintFilter = createTintFilter(tintColor);
    tintPaint.setColorFilter(tintFilter);
    Bitmap resultBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(resultBitmap);
    canvas.drawBitmap(source, 0, 0, tintPaint);
    return resultBitmap;
  }

  private static ColorFilter createTintFilter(float angleDeg) {
    // The value is scaled by pi/50, so 25 gives pi/2, where u is 0 and w is 1; 0 gives an identity
    // matrix.
    final float angle = (float) Math.PI * angleDeg / 50;
    ColorMatrix matrix = new ColorMatrix();

    if (angle != 0) {
      final float u = (float) Math.cos(angle);
      final float w = (float) Math.sin(angle);
      final float[] matrixf = new float[20];
      final float lumR = 0.213f;
      final float lumG = 0.715f;
      final float lumB = 0.072f;

      // hue rotation around the luminance axis
      matrixf[0] = lumR + u * (1 - lumR) + w * -lumR;
      matrixf[1] = lumG + u * -lumG + w * -lumG;
      matrixf[2] = lumB + u * -lumB + w * (1 - lumB);

      matrixf[5] = lumR + u * -lumR + w * 0.143f;
      matrixf[6] = lumG + u * (1 - lumG) + w * 0.140f;
      matrixf[7] = lumB + u * -lumB + w * -0.283f;

      matrixf[10] = lumR + u * -lumR + w * -(1 - lumR);
      matrixf[11] = lumG + u * -lumG + w * lumG;
      matrixf[12] = lumB + u * (1 - lumB) + w * lumB;

      // Index 18 is the alpha row's alpha coefficient; the remaining entries stay 0, so there are
      // no colour offsets and no colour feeds into alpha.
      matrixf[18] = 1;

      matrix.postConcat(new ColorMatrix(matrixf));
    }
    return new ColorMatrixColorFilter(matrix);
  }

  @Override
  public Bitmap getBitmap() {
    return bitmap;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public float getAspectRatio(Context context) {
    // Asking for the ratio decodes the bitmap as a side effect; 1 is returned if decoding ran out
    // of memory.
    loadBitmap(context, 0, 0);
    if (bitmap == null) {
      return 1;
    }

    return (float) bitmap.getWidth() / bitmap.getHeight();
  }

  @Override
  public boolean isLoaded() {
    return bitmap != null;
  }

  @Override
  public synchronized Bitmap loadBitmap(Context context, int width, int heigth) {
    // Only the first successful call decodes; after an OutOfMemoryError the field stays null, so
    // the next call tries again. The requested width and height are ignored.
    if (bitmap == null) {
      try {
        Bitmap decoded = BitmapFactory.decodeResource(context.getResources(), resourceId);
        if (tintColor != 0) {
          decoded = tintBitmap(decoded);
        }
        bitmap = decoded;
      } catch (OutOfMemoryError oomE) {
        setError(LoadError.OUT_OF_MEMORY);
      }
    }

    return bitmap;
  }

  @Override
  public void release(Context context) {
    if (bitmap != null) {
      bitmap = null;
    }
  }

}
