/*
 * Supplies a bitmap of rendered text as a MediaSource, rendering it through the TextRenderer on
 * first load and keeping it until release.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;

import app.imaging.LoadError;

import com.ixneren.common.android.textrendering.TextRenderer;

public class TextBitmapProvider extends MediaSource {

  private Bitmap bitmap = null;

  /**
   * Shared counter behind the per-instance cache keys.
   */
  private static int nextId = 0;
  private String cacheKey = null;
  private int rendererIndex = -1;
  private float aspectRatio = 0;

  private TextRenderer renderer = null;

  public TextBitmapProvider(TextRenderer renderer) {
    this.renderer = renderer;
  }

  @Override
  public Bitmap getBitmap() {
    return bitmap;
  }

  @Override
  public String getKey() {
    // The key is assigned on the first call and kept, so instances get text/0, text/1 and so on in
    // the order they are first asked.
    if (cacheKey == null) {
      cacheKey = "text/" + nextId;
      nextId++;
    }

    return cacheKey;
  }

  @Override
  public float getAspectRatio(Context context) {
    // 0 means not yet computed. Without a loaded bitmap, a 600-pixel-wide sample is rendered just
    // to measure the ratio.
    if (aspectRatio == 0) {
      if (bitmap != null) {
        aspectRatio = (float) bitmap.getWidth() / bitmap.getHeight();
      } else {
        Bitmap sampleBitmap = renderer.renderToBitmap(600, 0, rendererIndex);
        aspectRatio = (float) sampleBitmap.getWidth() / (float) sampleBitmap.getHeight();
      }
    }

    return aspectRatio;
  }

  @Override
  public boolean isLoaded() {
    return bitmap != null;
  }

  @Override
  public Bitmap loadBitmap(Context context, int width, int height) {
    if (bitmap == null) {
      try {
        bitmap = renderer.renderToBitmap(width, 0, rendererIndex);
      } catch (OutOfMemoryError e) {
        // The error is recorded and null is returned.
        setError(LoadError.OUT_OF_MEMORY);
      }
    }

    return bitmap;
  }

  @Override
  public void release(Context context) {
    // Only the bitmap is dropped; the key and the cached aspect ratio stay.
    bitmap = null;
  }

  
  
}
