package com.ixneren.common.android;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads metadata of audio (and video) files.
 */
public abstract class SoundMetadata {

  /**
   * The duration of the media file in milliseconds.
   *
   * @throws IOException when the file cannot be read or has no duration
   */
  public static int readDuration(Context context, String path) throws IOException {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(path);
      String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
      if (duration == null) {
        throw new IOException("no duration in " + path);
      }
      return Integer.parseInt(duration);
    } catch (RuntimeException e) {
      throw new IOException("cannot read " + path, e);
    } finally {
      try {
        retriever.release();
      } catch (Exception ignored) {
        // nothing to free
      }
    }
  }
}
