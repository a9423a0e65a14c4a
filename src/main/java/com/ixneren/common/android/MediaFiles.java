package com.ixneren.common.android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public abstract class MediaFiles {
  private static final String TAG = "W";

  private static String saveStream(InputStream inputStream, String destinationPath) throws IOException {
    FileUtils.copyStreamToPath(inputStream, destinationPath);

    return destinationPath;
  }

  /**
   * The name is "<current millis>.<extension>" in targetDir, so an extension of "jpg" gives
   * "<millis>.jpg". If no extension is found, the problem is reported and "png" is used.
   */
  private static String buildDestinationPath(Context context, String targetDir, Uri uri) {
    String extension  = AppInfo.getUriExtension(context, uri);

    if (extension == null) {
      String errorMessage = "Can't get extension from uri [" + uri + "]. Is this a content scheme?";
      ReporterHolder.getReporter().logException(new IOException(errorMessage));

      extension = "png";
    }

    String destinationPath = FileUtils.joinPaths(targetDir, String.valueOf(System.currentTimeMillis()) + "." + extension);
    return destinationPath;
  }

  public static String resolveLocalPath(Context context, String targetDir, Uri uri) throws IOException {
    String path = uri.toString();

    // Matching only the "http" prefix also covers "https".
    if (path.toLowerCase(Locale.US).startsWith("http")) {
      String destinationPath = buildDestinationPath(context, targetDir, uri);

      HttpUtils.downloadFile(path, destinationPath);
      return destinationPath;
    } else if (path.toLowerCase().startsWith("content://")) {
      // content provided
      String destinationPath = buildDestinationPath(context, targetDir, uri);
      // Any failure in opening or copying is reported, logged and rethrown as an IOException
      // naming the Uri, so callers handle a single exception type.
      try {
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        FileUtils.copyStreamToPath(inputStream, destinationPath);
      } catch (Throwable t) {
        ReporterHolder.getReporter().logException(t);
        Logger2.logError(TAG, "Could not copy media file: " + uri, t);
        throw new IOException("Could not copy media file: " + uri, t);
      }
      return destinationPath;
    } else if (path.startsWith("file://")) {
      String destinationPath = uri.getPath();
      return destinationPath;
    } else {
      //either content uri or invalid url
      String fileName = null;
      Cursor cursor = null;

      try {
        String[] proj = {MediaStore.Images.Media.DATA};
        ContentResolver contentResolver = context.getContentResolver();
        // Only the DATA column is asked for. A null cursor means the provider gave no answer, and
        // it becomes an IOException.
        cursor = contentResolver.query(uri, proj, null, null, null);

        if (cursor == null) {
          throw new IOException("can't find: " + path);
        } else {
          // move to first row

          int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
          // An empty cursor leaves fileName null, which sends control to the copy branch below.
          if (cursor.moveToFirst()) {
            fileName = cursor.getString(column_index);
          }
        }

        //at this point, fileName is the file path reported by the content provider. this path can be
        //a direct file path - e.g: /path/to/file/A.png, or an invalid path.

        if (fileName != null && new File(fileName).exists()) {
          // file exists in phone, lets use it
          return fileName;
        } else {
          //we create a new path to copy the data
          String destinationPath = buildDestinationPath(context, targetDir, uri);

          // This branch is reached when the provider gave no path or the path it gave does not
          // exist on disk.
          InputStream inputStream = context.getContentResolver().openInputStream(uri);

          fileName = saveStream(inputStream, destinationPath);
        }
      } finally {
        // The cursor is closed on every route, including the early return of an existing file and
        // a thrown IOException.
        if (cursor != null) {
          cursor.close();
        }
      }

      return fileName;
    }
  }
}
