package com.ixneren.common.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

/**
 * Bitmap decoding and inspection. The decode methods take a sample size and a number of tries: on
 * OutOfMemoryError the sample size doubles and the decode is tried again; null when every try
 * fails or the file cannot be decoded.
 */
public abstract class BitmapUtils {
  private static final String TAG = "BitmapUtils";

  /** getFormat's answer for a file that is no decodable image. */
  public static final String FORMAT_UNKNOWN = "unknown";

  public static Bitmap decodeFile(String path, int sampleSize, int tries) {
    return decodeFile(path, sampleSize, tries, false);
  }

  private static Bitmap decodeFile(String path, int sampleSize, int tries, boolean mutable) {
    int sample = Math.max(1, sampleSize);
    for (int i = 0; i < Math.max(1, tries); i++) {
      try {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inMutable = mutable;
        return BitmapFactory.decodeFile(path, options);
      } catch (OutOfMemoryError e) {
        Logger2.warn(TAG, "OOM decoding " + path + " at sample size " + sample);
        sample *= 2;
      }
    }
    return null;
  }

  public static Bitmap decodeBitmap(String path, int sampleSize, int tries) {
    return decodeFile(path, sampleSize, tries);
  }

  public static Bitmap decodeSampled(String path, int sampleSize, int tries) {
    return decodeFile(path, sampleSize, tries);
  }

  public static Bitmap decodeSampled(String path, int sampleSize) {
    return decodeFile(path, sampleSize, 1);
  }

  public static Bitmap decodeSampledBitmap(String path, int sampleSize, int tries) {
    return decodeFile(path, sampleSize, tries);
  }

  /** Mutable, so that a filter can work on it in place. */
  public static Bitmap decodeSampledBitmapFromFile(File file, int sampleSize, int tries) {
    return decodeFile(file.getAbsolutePath(), sampleSize, tries, true);
  }

  public static Bitmap decodeScaled(String path, int sampleSize, int tries) {
    return decodeFile(path, sampleSize, tries);
  }

  public static Bitmap loadSampledBitmap(String path, int sampleSize, int tries) {
    return decodeFile(path, sampleSize, tries);
  }

  public static Bitmap loadBitmap(String path, int sampleSize, int tries) {
    return decodeFile(path, sampleSize, tries);
  }

  public static Bitmap loadBitmap(String path, int sampleSize) {
    return decodeFile(path, sampleSize, 1);
  }

  /**
   * A drawable resource decoded and scaled to the given width, keeping its aspect ratio.
   */
  public static Bitmap decodeScaledResource(Resources resources, int resId, int width) {
    Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
    if (bitmap == null || width <= 0 || bitmap.getWidth() == width) {
      return bitmap;
    }
    int height = Math.max(1, Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth()));
    return Bitmap.createScaledBitmap(bitmap, width, height, true);
  }

  /**
   * The bitmap scaled to size x size and clipped to a circle.
   */
  public static Bitmap roundBitmap(Bitmap bitmap, int size) {
    Bitmap scaled = bitmap.getWidth() == size && bitmap.getHeight() == size
        ? bitmap : Bitmap.createScaledBitmap(bitmap, size, size, true);
    Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
    return output;
  }

  public static Bitmap copy(Bitmap bitmap, Bitmap.Config config) {
    try {
      return bitmap.copy(config != null ? config : Bitmap.Config.ARGB_8888, true);
    } catch (OutOfMemoryError e) {
      Logger2.warn(TAG, "OOM copying " + describe(bitmap));
      return null;
    }
  }

  public static String describe(Bitmap bitmap) {
    if (bitmap == null) {
      return "null bitmap";
    }
    return bitmap.getWidth() + "x" + bitmap.getHeight() + " " + bitmap.getConfig()
        + (bitmap.isRecycled() ? " recycled" : "");
  }

  /**
   * Width and height from the file's header, (0, 0) when unreadable.
   */
  public static Point getImageSize(String path) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);
    return new Point(Math.max(0, options.outWidth), Math.max(0, options.outHeight));
  }

  public static Point getBitmapSize(String path) {
    return getImageSize(path);
  }

  public static Point getImageDimensions(String path) {
    return getImageSize(path);
  }

  public static int getByteCount(Bitmap bitmap) {
    return bitmap.getByteCount();
  }

  public static int getRam(Bitmap bitmap) {
    return bitmap == null ? 0 : bitmap.getByteCount();
  }

  /**
   * The image's rotation in degrees (0, 90, 180 or 270) from its EXIF orientation.
   */
  public static int getExifRotation(String path) {
    try {
      int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
          ExifInterface.ORIENTATION_NORMAL);
      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          return 90;
        case ExifInterface.ORIENTATION_ROTATE_180:
          return 180;
        case ExifInterface.ORIENTATION_ROTATE_270:
          return 270;
        default:
          return 0;
      }
    } catch (IOException | RuntimeException e) {
      return 0;
    }
  }

  public static int getExifOrientation(String path) {
    return getExifRotation(path);
  }

  /**
   * SlideRenderer.createImageFromFile reads this as the new slide image's rotation, so it is the
   * EXIF rotation in degrees.
   */
  public static int getDefaultDuration(String path) {
    return getExifRotation(path);
  }

  /**
   * The image's MIME type from its header ("image/jpeg", ...), or FORMAT_UNKNOWN.
   */
  public static String getFormat(String path) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);
    return options.outMimeType != null ? options.outMimeType : FORMAT_UNKNOWN;
  }
}
