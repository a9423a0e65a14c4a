/*
 * Builds a sprite sheet by having an Effect draw each frame into a tile-sized bitmap and copying
 * the tiles row by row into one larger bitmap. The effect is initialised with the tile count and
 * size before drawing and released after the last tile.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import canvas.effects.Effect;

public class TiledBitmapSource extends TilesBitmapProvider {

  private Effect tileSource;

  private int tileWidth2;
  private int tileHeight2;

  public TiledBitmapSource(Effect tileSource, int tileWidth, int tileHeight, int maxWidth, int maxHeight,
                           int maxPowerTwoSize) {
    super(tileSource.getName(), maxWidth, maxHeight, maxPowerTwoSize);
    this.tileSource = tileSource;

    this.tileWidth2 = tileWidth;
    this.tileHeight2 = tileHeight;
  }

  @Override
  public Bitmap createFullImage(Context context, int maxWidth, int maxHeight) {
    Bitmap tile = Bitmap.createBitmap(getTileWidth(), getTileHeight(), tileSource.getConfig());
    Canvas tc = new Canvas(tile);

    // The sheet's size comes from the tileWidth and tileHeight constructor arguments, while each
    // tile's size comes from the superclass.
    Bitmap fullSource = Bitmap.createBitmap(tileWidth2, tileHeight2, tileSource.getConfig());
    Canvas fsc = new Canvas(fullSource);

    tileSource.init(context, getTileCount(), tile.getWidth(), tile.getHeight());

    int rowIndex = 0;
    int colIndex = 0;
    int tilesPerRow = tileWidth2 / getTileWidth();
    for (int i = 0; i < getTileCount(); i++) {
      // Clearing to transparent before each draw keeps one frame's pixels from showing in the
      // next.
      tile.eraseColor(0);
      tileSource.draw(context, tc, i, getTileCount());
      // Tiles fill rows left to right; with a 1024-wide sheet and 256-wide tiles there are 4 per
      // row, so tile 5 lands at column 1, row 1.
      fsc.drawBitmap(tile, colIndex * getTileWidth(), rowIndex * getTileHeight(), null);
      colIndex++;
      if (colIndex >= tilesPerRow) {
        colIndex = 0;
        rowIndex++;
      }
    }
    tileSource.release();
    return fullSource;
  }

}
