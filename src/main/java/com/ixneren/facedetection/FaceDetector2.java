package com.ixneren.facedetection;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Callers should check supportsFeature before asking detectFaces for that feature.
 */
public interface FaceDetector2 {
  List detectFaces(Bitmap bitmap, int numberOfCandidateFaces, FaceDetectorFeature requiredFeatures);
  void release();
  int getMaxFaces();
  boolean supportsFeature(FaceDetectorFeature feature);
  int getVersion();
  /** Image size (longer side, px) that detection works best at. */
  int getPreferredImageSize();
  /** Largest image side (px) worth giving to detectFaces. */
  int getMaxImageSize();

  enum FaceDetectorFeature {
    SUPPORT_FOLLOWUP_IN_REGION_FACE_LANDMARKS_DETECTION,
    FACE_RECTS_ONLY,
    FACE_RECTS_WITH_EXTRA_INFO
  }
}
