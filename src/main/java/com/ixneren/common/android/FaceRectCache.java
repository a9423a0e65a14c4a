package com.ixneren.common.android;

import android.util.LruCache;

import com.ixneren.common.android.media.model.ImageAreaOfInterest2;

import java.util.List;

/**
 * Face rectangles found in images, relative to the image size, by image path, for this process.
 * The photo picker and the photoshoot scan store what they detect; FaceDetector reads it back
 * when a slide is made of the image.
 */
public abstract class FaceRectCache {
  private static final LruCache<String, List<ImageAreaOfInterest2>> cache = new LruCache<>(1000);

  /**
   * Remembers the faces of the image, an empty list meaning it has none.
   */
  public static void save(String path, List<ImageAreaOfInterest2> faces) {
    if (path != null && faces != null) {
      cache.put(path, faces);
    }
  }

  /**
   * True when the image was already scanned.
   */
  public static boolean contains(String path) {
    return path != null && cache.get(path) != null;
  }

  /**
   * The faces of the image, or null when it was not scanned.
   */
  public static List<ImageAreaOfInterest2> get(String path) {
    return path == null ? null : cache.get(path);
  }
}
