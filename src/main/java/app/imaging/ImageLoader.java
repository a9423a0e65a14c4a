/*
 * Loads image files downsampled toward a requested width. Image dimensions are cached per path,
 * the sample size is the image width divided by the target width, and a failed decode is classed
 * as out of memory when the file exists or as file-not-found otherwise, then logged.
 */
package app.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.ixneren.common.android.BitmapUtils;
import com.ixneren.common.android.ReporterHolder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public abstract class ImageLoader {
  /**
   * The cache has no eviction, so a path keeps its first measured size even if the file changes
   * later.
   */
  private static final Map pointCache = new HashMap();
  
  public static Point getImageSize(String path) {
    Point size = (Point) pointCache.get(path);
    if (size == null) {
      size = BitmapUtils.getBitmapSize(path);
      pointCache.put(path, size);
    }
    
    return size;
  }
  
  public static int calculateSampleSize(String path, int reqWidth, float scaleFactor) {
    Point size = getImageSize(path);
    
    // For example, a width of 4000 with reqWidth 1000 gives 4, and with 1500 gives round(2.67)=3.
    // The inner max avoids dividing by zero when reqWidth*scaleFactor is below 1, and the outer
    // max keeps the result at least 1 for small images.
    return Math.max(1, Math.round(((float)size.x) / Math.max(1, (int)(reqWidth * scaleFactor))));
  }
  
  public static ImageLoadResult loadImage(Context context, String path, int reqWidth) {

    
    int sampleSize = calculateSampleSize(path, reqWidth, 1);
    
    Bitmap bitmap = BitmapUtils.decodeFile(path, sampleSize, 4);
    
    if (bitmap == null) {
      File file = new File(path);
      ImageLoadResult result;
      if (file.exists() && file.isFile()) {
        result = ImageLoadResult.outOfMemory;
      } else {
        result = ImageLoadResult.fileNotFound;
      }
      
      ReporterHolder.getReporter().log("ImageLoader load failed [" + result.getError() + "] for " + path);
      return result;
    } else {
      return new ImageLoadResult(bitmap);
    }
  }
  
}
