package facedetector;

/**
 * Whether this build can detect faces at all: the Play services face detector must be part of
 * it. (Whether a detector can run on this device is asked of the detector itself.)
 */
public class FaceDetectorSupport {
  private static final FaceDetectorSupport instance = new FaceDetectorSupport();

  private Boolean available;

  public static FaceDetectorSupport getInstance() {
    return instance;
  }

  public synchronized boolean isAvailable() {
    if (available == null) {
      try {
        Class.forName("com.google.android.gms.vision.face.FaceDetector");
        available = true;
      } catch (ClassNotFoundException | LinkageError e) {
        available = false;
      }
    }
    return available;
  }
}
