/*
 * Holds either a decoded bitmap or a LoadError. isError is true only when there is no bitmap and
 * an error is set, so a result built from a null bitmap does not count as an error.
 */
package app.imaging;

import android.graphics.Bitmap;

public class ImageLoadResult {
  /**
   * These shared instances are mutable static fields, and each call that fails on that cause
   * returns the same object.
   */
  public static ImageLoadResult outOfMemory = new ImageLoadResult(LoadError.OUT_OF_MEMORY);
  public static ImageLoadResult fileNotFound = new ImageLoadResult(LoadError.FILE_NOT_FOUND);
  public static ImageLoadResult cancelled = new ImageLoadResult(LoadError.CANCELLED);
  
  private ImageLoadResult(LoadError error) {
    this.error = error;
  }
  
  public ImageLoadResult(Bitmap bitmap) {
    this.bitmap = bitmap;
  }
  
  public Bitmap getBitmap() {
    return bitmap;
  }
  
  public LoadError getError() {
    return error;
  }
  
  public boolean isError() {
    return bitmap == null && error != null;
  }
  
  private Bitmap bitmap;
  private LoadError error;
}
