package com.ixneren.common.android;

import android.graphics.Point;

/**
 * Image file dimensions read from the file header, without decoding the pixels.
 */
public abstract class ImageSizes {

  /**
   * Width and height of the stored image, or null when the file is no readable image.
   */
  public static Point getSize(String path) {
    Point size = BitmapUtils.getImageSize(path);
    return size.x > 0 && size.y > 0 ? size : null;
  }

  /**
   * Width and height of the stored image, (0, 0) when unreadable.
   */
  public static Point getImageSize(String path) {
    return BitmapUtils.getImageSize(path);
  }

  /**
   * Width over height of the stored image (not turned by EXIF rotation); 1 when unreadable.
   */
  public static float getAspectRatio(String path) {
    Point size = getSize(path);
    return size == null ? 1f : size.x / (float) size.y;
  }

  /**
   * EXIF rotation of the image in degrees.
   */
  public static int getRotation(String path) {
    return BitmapUtils.getExifRotation(path);
  }
}
