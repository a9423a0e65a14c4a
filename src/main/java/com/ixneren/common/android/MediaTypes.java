/*
 * isVideo first matches the file's extension against a fixed list, then falls back to the
 * platform's MIME table. getVideoSize reads the width and height metadata through a
 * MediaMetadataRetriever. parse turns a missing or non-numeric value into 0.
 */
package com.ixneren.common.android;

import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.webkit.MimeTypeMap;

import java.util.Locale;

import app.util.FileUtils;

/**
 * Tells videos from images by file name, and reads a video's frame size.
 */
public abstract class MediaTypes {
  private static final String[] VIDEO_EXTENSIONS = {"mp4", "3gp", "webm", "mkv", "mov", "m4v"};

  public static boolean isVideo(String path) {
    // The extension is lowercased in Locale.US, so "MP4" matches "mp4" under any device locale.
    String extension = FileUtils.getExtension(path).toLowerCase(Locale.US);
    for (String v : VIDEO_EXTENSIONS) {
      if (v.equals(extension)) {
        return true;
      }
    }
    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    // The MIME table returns null for an unknown extension, which counts as not a video.
    return mime != null && mime.startsWith("video/");
  }

  /**
   * The stored frame width and height of a video, (0, 0) when unreadable.
   */
  public static Point getVideoSize(String path) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(path);
      // Each side is parsed on its own, so one missing value gives a point such as (1920, 0)
      // rather than (0, 0).
      return new Point(parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)),
          parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
    } catch (RuntimeException e) {
      Logger2.warn("MediaTypes", "cannot read video size of " + path, e);
      return new Point(0, 0);
    } finally {
      try {
        // This runs in finally, so the retriever is released on both the success path and the
        // failure path.
        retriever.release();
      } catch (Exception ignored) {
        // nothing to free
      }
    }
  }

  private static int parse(String value) {
    try {
      return value == null ? 0 : Integer.parseInt(value);
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
