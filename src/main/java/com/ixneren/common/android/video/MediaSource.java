/*
 * Defines the contract for a loadable bitmap source identified by a string key, and holds the load
 * error that subclasses record when loading fails; the error stays until a subclass sets or clears
 * it.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;

import app.imaging.LoadError;

public abstract class MediaSource {

  private LoadError loadError = null;

  protected void clearError() {
    this.loadError = null;
  }

  public abstract Bitmap getBitmap(); //returns previously loaded bitmap, or null

  public abstract String getKey();

  public abstract float getAspectRatio(Context context);

  public LoadError getError() {
    return loadError;
  }

  public abstract boolean isLoaded();

  public abstract Bitmap loadBitmap(Context context, int maxWidth, int maxHeight);

  public abstract void release(Context context);

  protected void setError(LoadError loadError) {
    this.loadError = loadError;
  }

}
