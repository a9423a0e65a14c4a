/*
 * Supplies the full-size picture to the tile-based bitmap provider by decoding an app resource;
 * the width and height arguments are not used for decoding.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ResourceImage extends TilesBitmapProvider {

  private int resourceId;
  
  public ResourceImage(int resourceId, String key, int originalWidth, int originalHeight, int maxDimension) {
    super(key, originalWidth, originalHeight,maxDimension);
    this.resourceId = resourceId;
  }

  @Override
  public Bitmap createFullImage(Context context, int originalWidth, int originalHeight) {
    return BitmapFactory.decodeResource(context.getResources(), resourceId);
  }

}
