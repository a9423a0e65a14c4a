package com.ixneren.facedetection;

import android.content.Context;

/**
 * Creates the app's face detector.
 */
public abstract class FaceDetectorFactory {

  /**
   * A new detector; ask it supportsFeature before detecting, as its models may be unavailable.
   */
  public static FaceDetector2 create(Context context) {
    return new CachingFaceDetector(context);
  }
}
