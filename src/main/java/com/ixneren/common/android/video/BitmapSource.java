/*
 * Wraps an already decoded bitmap as a MediaSource that always counts as loaded. loadBitmap
 * returns the same bitmap whatever size is asked for, and release does nothing.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;

public class BitmapSource extends MediaSource {
  private Bitmap bitmap;
  private String key;

  public BitmapSource(Bitmap bitmap) {
    this.bitmap = bitmap;
    // The key joins width, height and the bitmap's hash code, so a null bitmap throws here.
    key = "bitmap:" + bitmap.getWidth() + "/" +
      bitmap.getHeight() + "/" + bitmap.hashCode();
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
    return bitmap.getWidth() / (float) bitmap.getHeight();
  }

  @Override
  public boolean isLoaded() {
    return true;
  }

  @Override
  public Bitmap loadBitmap(Context context, int width,
      int height) {

    return bitmap;
  }

  @Override
  public void release(Context context) {
  }
}
