package app.tasks;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.ReporterHolder;

import facedb.FaceDb;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads recently captured images to show them as the "newest images".
 */
public class RecentImagesLoader extends AsyncTask<String, Void, Void> {
  private static final String TAG = "f";
  public static class ImageItem {
    private long mediaId;
    private String path;
    private int orientation;
    private ImageCategory category = ImageCategory.Other;

    public ImageItem(long mediaId, String path) {
      this.mediaId = mediaId;
      this.path = path;
    }

    public enum ImageCategory  {
      Face,
      Camera,
      Other
    }

    private void setCategory(ImageCategory category) {
      this.category = category;
    }

    public String getPath() {
      return path;
    }

    public int getOrientation() {
      return orientation;
    }
    
    public ImageCategory getCategory() {
      return category;
    }

    @Override
    public boolean equals(Object o) {
      ImageItem i = (ImageItem)o;
      return mediaId == i.mediaId && 
          orientation == i.orientation && 
          category == i.category &&
          path.equals(i.path);
    }
  }
  
  public interface ImagesLoadedListener{
    /**
     * Called upon completion
     * @param list recently captured images: face images first, then camera images, then other images,
     * each group newest first. Can be empty if no images are found.
     */
    void onImagesLoaded(List<ImageItem> list);
  }

  private Activity activity;
  private boolean faceDetectionEnabled;
  /**
   * Cap on face, camera and other images combined. Skipped cloud-bucket rows do not count toward
   * it.
   */
  private int maxImages = 32;
  private List<ImageItem> faceImages = new ArrayList<ImageItem>();
  private List<ImageItem> cameraImages = new ArrayList<ImageItem>();
  private List<ImageItem> otherImages = new ArrayList<ImageItem>();
  private RecentImagesLoader.ImagesLoadedListener callback;

  /**
   * Creates a task returning recent photos, sorted into Face, Camera and Other photos.
   * 
   * @param activity The upstream activity
   * @param faceDetectionEnabled If false, will skip face detection.
   * @param callback Callback for load finished (called from UI thread).
   */
  public RecentImagesLoader(Activity activity, boolean faceDetectionEnabled, 
      RecentImagesLoader.ImagesLoadedListener callback) {
    this.activity = activity;
    this.faceDetectionEnabled = faceDetectionEnabled;
    this.callback = callback;
  }
  
  
  /**
   * True iff the image at assetPath is detected as a face photo.
   */
  private boolean isFace(String assetPath) {
    if (!faceDetectionEnabled) {
      return false;
    }
    // A null result from the detector counts as not a face.
    Boolean isFace = FaceDb.getInstance().hasFaces(assetPath);

    return isFace == null ? false : isFace;
  }

  @Override
  protected Void doInBackground(String... params) {
    // The detector is loaded here, off the UI thread, before any image is tested.
    if (faceDetectionEnabled) {
      if (!FaceDb.getInstance().isLoaded()) {
        FaceDb.getInstance().load(activity);
      }
    }

    // Callers must pass the cloud bucket name as the first parameter. Its images never end up as
    // Face or Other.
    String cloudImageBucketName = params[0];

    Cursor cur = null;
    try {
      String[] projection = new String[] {
          MediaStore.Images.Media._ID,
          MediaStore.Images.Media.DATA,
          MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
          MediaStore.Images.Media.ORIENTATION,
      };
      // Newest first, so each list keeps the newest-first order the listener contract states.
      cur = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, 
          "datetaken desc");
      
      if (cur !=null){
        // On an empty result the cursor is already after the last row, so the loop never runs and
        // the list stays empty.
        cur.moveToFirst();

        int idColumn = cur.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
        int dataColumn = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        int uriColumn = cur.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);
        int bucketColumn = cur.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

        // Iterate over all rows in the result, and build the return list      
        while (!cur.isAfterLast() && (faceImages.size() + cameraImages.size() + otherImages.size()) < maxImages && !this.isCancelled()) {
          long mediaId = cur.getLong(idColumn);
          String path = cur.getString(dataColumn);
          String bucketName = cur.getString(bucketColumn);
          // Images without a bucket name are treated as camera images.
          if (null == bucketName) {
            bucketName = "Camera";
          }

          ImageItem item = new ImageItem(mediaId, path);
          item.orientation = cur.getInt(uriColumn);

          // isFace runs before the bucket test, so detection also runs for cloud-bucket rows.
          // Faces in the camera bucket go to Face, not Camera.
          if(isFace(path) && !bucketName.equalsIgnoreCase(cloudImageBucketName)){
            item.setCategory(RecentImagesLoader.ImageItem.ImageCategory.Face);
            faceImages.add(item);
          }else if (bucketName.equalsIgnoreCase("Camera")) {
            item.setCategory(RecentImagesLoader.ImageItem.ImageCategory.Camera);
            cameraImages.add(item);
          } else //choose other only if the image album differs from the cloud bucket
            if (!bucketName.equalsIgnoreCase(cloudImageBucketName)) {
            item.setCategory(RecentImagesLoader.ImageItem.ImageCategory.Other);
            otherImages.add(item);
          }
          cur.moveToNext();
        }
      }else{
        ReporterHolder.getReporter().reportException(new Exception("Cursor returned null"));
      }
    } catch (IllegalArgumentException e) {
      Logger2.logError(TAG, e.getMessage());
    } finally {
      if (cur != null) {
        cur.close();
      }
    }
    return null;
  }


  @Override
  protected void onPostExecute(Void r) {
    // No callback once the activity is destroyed. A cancelled task reaches onCancelled instead of
    // this method.
    if (AppInfo.isDestroyed(activity)) {
      return;
    }

    // Appends in place, giving Face, then Camera, then Other. The listener receives the faceImages
    // list itself.
    faceImages.addAll(cameraImages);
    faceImages.addAll(otherImages);

    callback.onImagesLoaded(faceImages);
  }

}
