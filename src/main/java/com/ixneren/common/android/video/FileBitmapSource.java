/*
 * Loads a bitmap from a file path, either by reading a raw bitmap file through BitmapFile when raw
 * support is enabled or by sampled decoding through BitmapUtils. The bitmap and the computed
 * aspect ratio are kept in the instance until release, and a failure leaves an error on the base
 * class plus an 8x8 placeholder bitmap.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import app.imaging.LoadError;

import bitmapcache.BitmapFile;

import com.ixneren.common.android.BitmapUtils;
import com.ixneren.common.android.ImageSizes;
import com.ixneren.common.android.Logger2;

import geometry.FloatMath;

import java.io.File;
import java.io.IOException;

public class FileBitmapSource extends MediaSource {
  private static final String TAG = "i";

  public enum SupportState { SUPPORTED, NOT_SUPPORTED};

  public enum ScaleMode { MAY_SCALE_DOWW, KEEP_ORIGINAL_SIZE };

  private String path;
  private String key;

  private Bitmap bitmap;

  private float aspectRatio = 0f;

  private SupportState support = SupportState.NOT_SUPPORTED;
  private ScaleMode scaleMode;

  public FileBitmapSource(String path) {
    this(path, SupportState.NOT_SUPPORTED, ScaleMode.MAY_SCALE_DOWW);
  }

  public FileBitmapSource(String path, SupportState support, ScaleMode scaleMode) {
    this.path = path;
    this.support = support;
    this.scaleMode = scaleMode;
    // The key includes the support state and scale mode, so one path loaded with different
    // settings is cached as separate sources.
    key = "file:" + path + ";" + support + ";" + scaleMode;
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
    // Zero means not yet computed; the ratio comes from the loaded bitmap when there is one,
    // otherwise from the file's image size without decoding it.
    if (aspectRatio != 0f) {
      return aspectRatio;
    }
    if (bitmap != null) {
      aspectRatio = (float)bitmap.getWidth() / bitmap.getHeight();
      return aspectRatio;
    }
    aspectRatio = ImageSizes.getAspectRatio(path);
    return aspectRatio;
  }

  @Override
  public boolean isLoaded() {
    return bitmap != null;
  }

  @Override
  public synchronized Bitmap loadBitmap(Context context, int maxWidth, int maxHeight) {
    if (bitmap != null) {
      return bitmap;
    }

    // raw bitmap files are read directly; otherwise fall back to regular decoding
    boolean decodeImage = true;
    if (support == SupportState.SUPPORTED) {
      boolean rawExists = false;
      try {
        // An IOException here records FILE_NOT_FOUND but leaves rawExists false, so loading falls
        // through to regular decoding.
        rawExists = path.endsWith("rbf") || BitmapFile.exists(path);
      } catch (IOException e) {
        Logger2.error(TAG, "error: ", e);
        setError(LoadError.FILE_NOT_FOUND);
      }
      if (rawExists) {
        decodeImage = false;
        try {
          this.bitmap = BitmapFile.readBitmap(path);
          if (scaleMode == ScaleMode.MAY_SCALE_DOWW) {
              // maxWidth and maxHeight must be positive. The smaller of the two per-axis ratios is
              // used so neither side drops below its bound; a 4000x3000 raw image with bounds
              // 1000x1000 gives ratios 4 and 3, sample size 3 and a 1333x1000 result.
              int sampleSize = Math.max(1, bitmap.getWidth() / maxWidth);
              sampleSize = Math.min(sampleSize, Math.max(1, bitmap.getHeight() / maxHeight));
              if (sampleSize > 1) {
                  bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / sampleSize, bitmap.getHeight() / sampleSize, true);
              }
          }
        } catch (IOException e) {
          Logger2.warn(TAG, "Bitmap (raw) load failed " + e);
          setError(LoadError.FILE_NOT_FOUND);
        } catch (java.lang.OutOfMemoryError e) {
          // An OutOfMemoryError while scaling leaves the unscaled raw bitmap in place with the
          // error set; a failed raw read leaves the bitmap null and does not fall back to
          // decoding.
          setError(LoadError.OUT_OF_MEMORY);
        }
      }
    }
    if (decodeImage) {
        Point imageSize = BitmapUtils.getImageSize(path);

        int rw, rh;
        if (scaleMode == ScaleMode.MAY_SCALE_DOWW) {
            rw = imageSize.x / maxWidth;
            rh = imageSize.y / maxHeight;
        } else {
            // Here each side is divided by 2048 and rounded with FloatMath.roundAwayFromZero, so
            // the fixed value rather than the caller's bounds limits the decoded size.
            rw = FloatMath.roundAwayFromZero((float)imageSize.x / 2048);
            rh = FloatMath.roundAwayFromZero((float)imageSize.y / 2048);
        }
        // Takes the smaller axis ratio, at least 1; with MAY_SCALE_DOWW a 4000x3000 file and
        // bounds 1000x1000 give 4 and 3, so ratio 3.
        int ratio = FloatMath.max(Math.min(rw, rh), 1);
        bitmap = BitmapUtils.decodeBitmap(path, ratio, 3);
        if (bitmap == null) {
            File f = new File(path);
            // A null decode of a file that exists as a regular file is recorded as OUT_OF_MEMORY;
            // otherwise as FILE_NOT_FOUND.
            if (f.exists() && f.isFile()) {
                setError(LoadError.OUT_OF_MEMORY);
            } else {
                setError(LoadError.FILE_NOT_FOUND);
            }
            Logger2.warn(TAG, "Bitmap load failed " + path + " reason:" + getError());
        }
    }
    if (bitmap == null) {
      // Any failure still returns a non-null placeholder, so isLoaded reports true afterwards;
      // callers detect failure through getError.
      bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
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
