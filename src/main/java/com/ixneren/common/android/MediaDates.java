/*
 * Returns a media file's date in EXIF form "yyyy:MM:dd HH:mm:ss". For videos it uses the file's
 * last-modified time; for other files it reads the EXIF DateTime tag.
 */
package com.ixneren.common.android;

import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class MediaDates {
  private static final String TAG = "X";

  public static String getMediaDate(String path) {
    String date = null;

    if (MediaTypes.isVideo(path)) {
      File file = new File(path);
      if (file.exists()) {
        long lastModified = file.lastModified();
        // Locale.US keeps ASCII digits so the text has the same shape as EXIF dates.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        date = sdf.format(new Date(lastModified));
      }

    } else {
      ExifInterface exif = null;
      try {
        exif = new ExifInterface(path);
        date = exif.getAttribute(ExifInterface.TAG_DATETIME);
      } catch (IOException e) {
        Logger2.logWarning(TAG, "Could not detect image date info: " + e.getMessage());
      }
    }

    // A missing video file, a missing EXIF tag and a failed read all give the empty string, never
    // null.
    if (date == null) {
      date = ""; // default is empty string
    }

    return date;
  }
}
