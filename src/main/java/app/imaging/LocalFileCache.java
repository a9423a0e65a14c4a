package app.imaging;

import app.util.FileUtils;

import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.MessageLogger;
import com.ixneren.common.android.ReporterHolder;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Helps locally cache files.
 */
public abstract class LocalFileCache {
  private static final String TAG = LocalFileCache.class.getSimpleName();

  /**
   * A single thread, so copies run one at a time in submission order.
   */
  private static ExecutorService executor = Executors.newSingleThreadExecutor();

  private static String getExistingCachedFile(String cacheDir, String path) {
    String localPath = cachePath(cacheDir, path);
    if (FileUtils.pathExists(localPath)) {
      return localPath;
    }

    return null;
  }

  private static String cachePath(String cacheDir, String path) {
    // Slashes become underscores, so the whole path becomes one file name, e.g. "/a/b.mp3" becomes
    // "_a_b.mp3". Existing "%" and "_" characters are escaped first so distinct paths stay distinct.
    return FileUtils.joinPaths(cacheDir,
        path.replace("%", "%25").replace("_", "%5F").replace("/", "_"));
  }

  /**
   * Returns the local file name if it was cached.
   * @param cacheDir the cache directory
   * @param path the original path
   * @return the local path, or the given path if it was not cached
   */
  public static String resolveLocal(String cacheDir, String path) {
    // A path already inside cacheDir is returned unchanged.
    if(path.startsWith(cacheDir)) {
      return path;
    }

    String localPath = getExistingCachedFile(cacheDir, path);
    if (localPath != null) {
      return localPath;
    }

    return path;
  }


  public static void copyToCache(final String path, final String cacheDir, final String tempPath) {
    final MessageLogger reporter = ReporterHolder.getReporter();

    if (!new File(path).exists()) {
      reporter.logMessage("Can't copy " + path + " to document dir because it is already gone");
      return;
    }

    if(path.startsWith(cacheDir)) {
      return;
    }


    final File cachedFile = new File(cachePath(cacheDir, path));
    // Checked only when the copy is submitted. Calls made before an earlier copy finishes queue
    // another copy.
    if(cachedFile.exists()) {
      return;
    }

    executor.submit(new Runnable() {

      @Override
      public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        try {
          // Copying to tempPath and then renaming means the cached name appears only once the copy
          // is complete.
          FileUtils.copyFileByPath(path, tempPath);

          File fromFile = new File(tempPath);
          boolean renamed = fromFile.renameTo(cachedFile);

          if (!renamed) {
            reporter.logMessage("Failed moving: " + fromFile.getAbsolutePath() + " to: " + cachedFile.getAbsolutePath());
          }
        } catch (Throwable e) {
          Logger2.logError(TAG, "Failed copying file from: " + path + " to: " + tempPath, e);
          reporter.logException(e);

          FileUtils.deleteFile(cachedFile.getAbsolutePath());
        } finally {
          // The temp file is always deleted. After a successful rename it no longer exists.
          FileUtils.deleteFile(tempPath);
        }
      }
    });
  }
}
