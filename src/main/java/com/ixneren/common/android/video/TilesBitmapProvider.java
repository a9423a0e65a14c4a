/*
 * Loads a full image from a subclass and exposes it as a grid of equal tiles whose texture
 * coordinates are computed on demand. loadBitmap calls createFullImage once, and setImage derives
 * the column and row counts from the image size. getTileBuffer then maps a tile index to a cached
 * buffer of corner coordinates.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;

import app.imaging.LoadError;

import geometry.Interpolation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Base class for providers that create a full bitmap and then split it up to tiles.
 */
public abstract class TilesBitmapProvider extends MediaSource {

  private int fullImageWidth;
  private int fullImageHeight;

  private int tileWidth;
  private int tileHeight;

  /**
   * Counts whole tiles only, since integer division drops partial tiles; both stay 0 until an
   * image is loaded.
   */
  private int columns;
  private int rows;

  private int tileCount;


  private String identity;
  
  private Bitmap bitmap = null;
  /**
   * One coordinate buffer per tile index, filled lazily and kept across release.
   */
  private FloatBuffer[] tileBuffers;

  TilesBitmapProvider(String identity, int tileWidth, int tileHeight, int tileCount) {
    this.identity = identity;
    this.tileWidth = tileWidth;
    this.tileHeight = tileHeight;
    this.tileCount = tileCount;
    tileBuffers = new FloatBuffer[tileCount];
  }

  abstract Bitmap createFullImage(Context context, int width, int height);

  private void setImage(Bitmap bitmap) {
    this.bitmap = bitmap;
    this.fullImageHeight = bitmap.getHeight();
    this.fullImageWidth = bitmap.getWidth();
    columns = (fullImageWidth / tileWidth);
    if (columns == 0) {
      String msg = "[" + this + "] Number of columns is zero";
    }
    rows = fullImageHeight / tileHeight;
  }





  @Override
  public Bitmap getBitmap() {
    return bitmap;
  }

  @Override
  public String getKey() {
    return "tiles:" + identity;
  }

  @Override
  public float getAspectRatio(Context context) {
    // Ratio of a single tile, not of the full image.
    return (float) tileWidth / (float) tileHeight;
  }

  @Override
  public boolean isLoaded() {
    return bitmap != null;
  }

  @Override
  public final Bitmap loadBitmap(Context context, int width, int height) {
    Bitmap result = null;
    if (getBitmap() != null) {
      result = getBitmap();
    } else {
      try {
        result = createFullImage(context, width, height);
        setImage(result);
        // A successful load clears any earlier out-of-memory error.
        clearError();
      } catch (OutOfMemoryError e) {
        setError(LoadError.OUT_OF_MEMORY);
      }
    }
    return result;
  }

  @Override
  public void release(Context context) {
    bitmap = null;
  }

  int getTileCount() {
    return tileCount;
  }

  protected int getTileHeight() {
    return tileHeight;
  }

  /**
   * Clamps the index into 0..tileCount-1 and numbers tiles row by row, with row 0 taking the band
   * nearest y 1 after the flip. Example: a 1000x600 image with 250x200 tiles has 4 columns, and
   * index 5 is column 1, row 1, giving left 0.25, right 0.5, top 0.667 and bottom 0.333. Returns
   * null while columns is 0, which includes before any image is loaded.
   */
  FloatBuffer getTileBuffer(int textureIndex) {
    textureIndex = Interpolation.clampInt(textureIndex, 0, tileBuffers.length - 1);

    FloatBuffer ret = tileBuffers[textureIndex];
    if (ret != null) {
      return ret;
    }

    // No whole tile fits yet, so there are no coordinates to cache.
    if (columns == 0) {
      return null;
    }

    int col = textureIndex % columns;
    int row = textureIndex / columns;

    float left = ((col) * tileWidth) / (float) fullImageWidth;
    float right = ((col + 1) * tileWidth) / (float) fullImageWidth;

    float bottom = 1f - ((row + 1) * tileHeight) / (float) fullImageHeight;
    float top = 1f - (row * tileHeight) / (float) fullImageHeight;

    // Four corners in the order bottom-right, bottom-left, top-right, top-left.
    float[] coords = { right, bottom, left, bottom, right, top, left, top };

    // Direct buffer in native byte order, 4 bytes per float.
    ret = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    ret.put(coords);

    tileBuffers[textureIndex] = ret;
    return ret;
  }

  protected int getTileWidth() {
    return tileWidth;
  }

  @Override
  public String toString() {
    return "TilesBitmapProvider{" +
            "fullImageWidth=" + fullImageWidth +
            ", fullImageHeight=" + fullImageHeight +
            ", tileWidth=" + tileWidth +
            ", tileHeight=" + tileHeight +
            ", columns=" + columns +
            ", numberOfTiles=" + tileCount +
            ", identity='" + identity + '\'' +
            '}';
  }
}
