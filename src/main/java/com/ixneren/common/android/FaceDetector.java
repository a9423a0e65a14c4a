package com.ixneren.common.android;

import android.graphics.RectF;

import com.ixneren.common.android.media.model.ImageAreaOfInterest2;

import java.util.List;

/**
 * Picks the face a slide image should be centred on, from the faces found earlier in that image.
 */
public abstract class FaceDetector {

  /**
   * The largest face found in the image (relative coordinates), or null when none is known.
   */
  public static ImageAreaOfInterest2 detectProminentFace(String path) {
    List<ImageAreaOfInterest2> faces = FaceRectCache.get(path);
    ImageAreaOfInterest2 best = null;
    float bestArea = 0;
    if (faces != null) {
      for (ImageAreaOfInterest2 face : faces) {
        RectF r = face.toRectF();
        float area = Math.abs(r.width() * r.height());
        if (area > bestArea) {
          bestArea = area;
          best = face;
        }
      }
    }
    return best;
  }
}
