/*
 * Runs face detection on one MediaStore image and stores the face rectangles it finds in FaceDb
 * under the image's path. scanImage loads the small thumbnail by media id, rotates it upright and
 * hands it to detectFaces, which does the storing. Errors are logged and returned as false rather
 * than thrown.
 */
package com.ixneren.facedetection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.provider.MediaStore;

import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.media.model.ImageAreaOfInterest2;

import facedb.FaceDb;

import java.util.List;

public abstract class FaceDbScanner {
  private static final String TAG = "a";

  public static boolean scanImage(Context context, long imageId, String imagePath, int orientation, FaceDb db, FaceDetector2 faceDetector){
    if (context == null) return false;

    try {
      Bitmap bitmap = loadThumbnail(context, imageId);
      if (bitmap != null) {
        // The rotation is by the MediaStore orientation in degrees, so 90 swaps width and height
        // and the detector sees an upright image.
        if (orientation != 0) {
          Matrix matrix = new Matrix();
          matrix.postRotate(orientation);
          bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return detectFaces(bitmap, imagePath, db, faceDetector);
      } else {
        Logger2.logWarning(TAG, "could not load thumbnail bitmap: "+imageId+" path: "+imagePath);
      }
    } catch (Throwable t) {
      Logger2.logException(TAG, "error: ", t);
    }
    return false;
  }

  /** Detect faces in bitmap and store them in the face db.
  @return true if at least one face detected */
  public static boolean detectFaces(Bitmap bitmap, String imagePathForDb, FaceDb db, FaceDetector2 faceDetector){
    if (bitmap != null) {
        try {
          // At most 5 candidate faces are requested, and toRelative scales the rectangles against
          // this bitmap's width and height.
          List<ImageAreaOfInterest2> faceAreasOfInterest = ImageAreaOfInterest2.toRelative(
                  faceDetector.detectFaces(bitmap, 5, FaceDetector2.FaceDetectorFeature.FACE_RECTS_ONLY),
                  bitmap.getWidth(), bitmap.getHeight());

          // setFaces runs even when nothing was found, and is then given an empty list.
          db.setFaces(imagePathForDb, faceAreasOfInterest);
          return !faceAreasOfInterest.isEmpty();
        } catch (Throwable t) {
          Logger2.logException(TAG, "error: ", t);
        }
    }

      return false;
  }

  /**
   * Any error yields null, which scanImage logs as a thumbnail that could not be loaded.
   */
  private static Bitmap loadThumbnail(Context context, long imageId) {
    try {
      return MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
    } catch (Throwable t) {
      return null;
    }
  }

}
