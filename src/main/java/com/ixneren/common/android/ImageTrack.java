/*
 * Stores files in an external cache directory named after trackId, spread over ten subdirectories
 * chosen from the key's hashCode, with each file named from StringUtils.hash of the key. Callers
 * write from a stream, check existence, get the path or delete by key. cleanup() removes files
 * older than a given age from every bucket.
 */
package com.ixneren.common.android;

import android.content.Context;

import app.util.FileUtils;
import app.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A cache directory of files keyed by string.
 *
 */
public class ImageTrack {
  private String baseDir;
  /**
   * Throws IOException when there is no external cache directory, so an instance always has a base
   * path.
   */
  public ImageTrack(Context context, String trackId) throws IOException {
    File cacheDir = context.getExternalCacheDir();
    if (cacheDir == null) {
      throw new IOException("No external storage available.");
    }

    baseDir = cacheDir.getAbsolutePath() + "/" + trackId + "/";
  }

  private void createBucket(String key) {
    File bucketDir = new File(bucketDir(key));
    bucketDir.mkdirs();
  }

  private String bucketDir(String key) {
    // Taking abs after % keeps the index in 0 to 9 even for negative hash codes: -23 % 10 is -3,
    // giving bucket 3.
    int dirIndex = Math.abs(key.hashCode() % 10);
    return bucketPath(dirIndex);
  }

  private String filePath(String key) {
    return bucketDir(key) + "/_" + Long.toHexString(StringUtils.hash(key));
  }

  private String bucketPath(int bucketNumber) {
    return baseDir + "_" + bucketNumber;
  }

  public boolean exists(String key) {
    String filePath = filePath(key);

    File file = new File(filePath);
    return file.exists();
  }

  public String getPath(String key) {
    return filePath(key);
  }

  public boolean write(InputStream is, String key) {
    // The bucket directory is created first so the copy has a parent directory. If the copy fails,
    // the partial file is removed and false is returned.
    createBucket(key);
    String path = filePath(key);
    try {
      FileUtils.copyStreamToFile(path, is);
    } catch (IOException e) {
      File f = new File(path);
      f.delete();

      return false;
    }

    return true;
  }

  public void delete(String key) {
    String path = filePath(key);
    File f = new File(path);
    f.delete();
  }

  private static void deleteOlderThan(File file, long minAgeMillis) {
    // A missing path, a plain file or an unreadable directory is skipped silently.
    if (!file.exists() || !file.isDirectory() || file.list() == null) {
      return;
    }

    long now = System.currentTimeMillis();
    for (String childName : file.list()) {
      File child = new File(file, childName);

      if (child.isDirectory()) {
        deleteOlderThan(child, minAgeMillis);
      } else {
        if (child.lastModified() < (now - minAgeMillis)) {
          child.delete();
        }
      }
    }
  }

  /**
   * Deletes all objects older than a given age.
   * @param minAgeMillis old objects to delete
   */
  public void cleanup(long minAgeMillis) {
    // Walks the same ten bucket indices that bucketDir can produce. Directories themselves are
    // kept; only files are deleted.
    for (int i=0; i<10; i++) {
      File file = new File(bucketPath(i));
      deleteOlderThan(file, minAgeMillis);
    }
  }
}
