package com.ixneren.common.android.video;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import app.util.FileBackedCache;

import com.ixneren.common.android.Dimensions;
import com.ixneren.common.android.Logger2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A persistent cache of video properties.
 */
public class VideoInfoCache {

  private static final String TAG = "S";

  private FileBackedCache metadataStore;

  private static VideoInfoCache instance = null;
  private Context context;
  
  private VideoInfoCache(Context context) {
    this.context = context;
  }

  /**
   * A cache hit never touches the file; a miss reads the file and stores the result.
   */
  private Map getMetadata(String videoPath) throws IOException {
    Map ret = (Map) metadataStore.get(videoPath);
    if (ret == null) {
      ret = readMetadata(videoPath);
    }

    return ret;
  }

  /**
   * @return {@link VideoInfoCache} instance. You must call init first.
   */
  public static VideoInfoCache getInstance() {
    if (instance == null) {
      throw new IllegalStateException("Must call init before getting instance.");
    }
    return instance;
  }

  /**
   * Initialize, only if not initialized already, with the context and the path of the cache file.
   * @param applicationContext
   * @param path
   */
  public static synchronized void init(Context applicationContext, String path) {
    // Only the first call takes effect; later context and path values are ignored.
    if (instance != null) {
      return;
    }

    instance = new VideoInfoCache(applicationContext);
    // The store is loaded from disk once, here.
    instance.metadataStore = new FileBackedCache(path);
    instance.metadataStore.load();
  }

  private synchronized Map readMetadata(String videoPath) throws IOException {

    MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    try {
      Uri videoUri = Uri.parse(videoPath);
      retriever.setDataSource(context, videoUri);

      String widthStr = retriever.extractMetadata(
          MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
      String heightStr = retriever.extractMetadata(
              MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

      String ratioStr = retriever.extractMetadata(
              MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

      String durationStr = retriever.extractMetadata(
              MediaMetadataRetriever.METADATA_KEY_DURATION);

      String audioStr = retriever.extractMetadata(
              MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);

      // A missing key gives null, which parseInt rejects. That failure surfaces as the IOException
      // below.
      int width = Integer.parseInt(widthStr);
      int height = Integer.parseInt(heightStr);
      int rotation = Integer.parseInt(ratioStr);
      long duration = Long.parseLong(durationStr);
      // Any non-null value counts as having audio.
      boolean hasAudio = audioStr != null;

      Map ret = new HashMap();
      // Stores the displayed size. Java's remainder keeps the sign, so -90 gives -90 and is not
      // swapped.
      if (rotation % 180 == 90) {
        int temp = width;
        width = height;
        height = temp;
      }
      // These short keys are what is persisted; renaming them makes existing entries unreadable.
      ret.put("w", width);
      ret.put("h", height);
      ret.put("r", rotation);
      ret.put("d", duration);
      ret.put("a", hasAudio);
      metadataStore.put(videoPath, ret);
      // The whole store is written to disk on every new entry.
      metadataStore.save();

      return ret;
    } catch (Throwable e) {
      throw new IOException("Failed to read video file at : " + videoPath, e);
    } finally {
      // Released on success and on failure.
      retriever.release();
    }
  }

  /**
   * Get the duration of the video for {@code videoPath}, in milliseconds
   */
  public synchronized long getDurationMs(String videoPath) throws
          IOException {
    Map metadata = getMetadata(videoPath);
    return (Long) metadata.get("d");
  }

  /**
   * Get the rotation of the video for {@code videoPath}
   */
  public synchronized int getRotation(String videoPath) throws
          IOException {
    Map metadata = getMetadata(videoPath);
    return (Integer) metadata.get("r");
  }

  /**
   * Get the dimensions of the video for {@code videoPath}
   */
  public synchronized Dimensions getSize(String videoPath) throws
          IOException {
    Map metadata = getMetadata(videoPath);
    return new Dimensions((Integer) metadata.get("w"), (Integer) metadata.get("h"));
  }

  /**
   * Get the aspect ratio of the video for {@code videoPath}
   */
  public synchronized float getAspectRatio(String videoPath) throws
          IOException {
    Map metadata = getMetadata(videoPath);
    // Uses width over height as stored, that is, after the rotation swap.
    return (float) Integer.valueOf((Integer) metadata.get("w")) / (Integer) metadata.get("h");
  }

  /**
   * Get the aspect ratio of the video for {@code videoPath}. returns fallbackRatio on error
   */
  public synchronized float getAspectRatioOr(String videoPath, float fallbackRatio) {
    try {
      return getAspectRatio(videoPath);
    } catch (IOException e) {
      Logger2.error(TAG, "error getting ratio: " + videoPath, e);
      return fallbackRatio;
    }
  }

  /**
   * @return true if {@code videoPath} contains audio data.
   */
  public synchronized boolean hasAudio(String videoPath) throws
          IOException {
    Map metadata = getMetadata(videoPath);
    Object ret = metadata.get("a");
    // An entry without the audio flag gets one from the re-read, because readMetadata always
    // stores it.
    if (ret == null) {
      // cached entry has no audio flag: drop it and read the metadata again.
      metadataStore.remove(videoPath);
      metadata = getMetadata(videoPath);
      ret = metadata.get("a");
    }
    return (Boolean) ret;
  }
}
