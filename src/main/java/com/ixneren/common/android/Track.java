package com.ixneren.common.android;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.Arrays;

import android.content.Context;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import app.util.BitmapCallback;
import app.util.FileUtils;

/**
 * Downloads one URL to a local file, on the calling thread, and tells the listener the status,
 * the progress and the result (or the error).
 */
public class Track implements Runnable {
  private final String url;
  private final String localPath;
  private final Map<String, String> headers;
  private final boolean createParentDirectory;
  private final OverlayTrack listener;

  /**
   * @param headers request headers, or null
   * @param createParentDirectory create the local file's folder when it is missing
   */
  public Track(String url, String localPath, Map<String, String> headers, boolean createParentDirectory,
      OverlayTrack listener) {
    this.url = url;
    this.localPath = localPath;
    this.headers = headers;
    this.createParentDirectory = createParentDirectory;
    this.listener = listener;
  }

  @Override
  public void run() {
    URLConnection connection = null;
    try {
      File file = new File(localPath);
      if (createParentDirectory && file.getParentFile() != null) {
        file.getParentFile().mkdirs();
      }
      connection = (URLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
      if (headers != null) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
          connection.setRequestProperty(header.getKey(), header.getValue());
        }
      }
      if (connection instanceof HttpURLConnection) {
        int status = ((HttpURLConnection) connection).getResponseCode();
        listener.onStatus(status);
        if (status >= 400) {
          throw new IOException("HTTP " + status + " for " + url);
        }
      }
      long length = connection.getContentLengthLong();
      long done = 0;
      // -1 while the length is unknown, which is never reported.
      int lastPercent = -1;
      byte[] buffer = new byte[8192];
      try (InputStream in = new BufferedInputStream(connection.getInputStream());
           OutputStream out = new FileOutputStream(file)) {
        int read;
        while ((read = in.read(buffer)) > 0) {
          out.write(buffer, 0, read);
          done += read;
          int percent = length > 0 ? (int) (done * 100 / length) : -1;
          if (percent != lastPercent) {
            lastPercent = percent;
            listener.onProgress(percent);
          }
        }
      }
      listener.onData(localPath);
    } catch (Throwable t) {
      listener.onError(t);
    } finally {
      if (connection instanceof HttpURLConnection) {
        ((HttpURLConnection) connection).disconnect();
      }
    }
  }

  /**
   * Kinds of downloads that download() unpacks.
   */
  public enum FileType {
    /**
     * A zip archive preceded by the 32 hex digits of the MD5 of the archive bytes (a .czip).
     */
    CHECKSUMMED_ZIP
  }

  /**
   * Downloads url and unpacks it into destDir (overwrite: replace files that exist), reporting the
   * progress in percent (Integer) to progress when given. False when the download, the checksum
   * or the unpacking fails.
   */
  public static boolean download(Context context, String url, FileType type, String destDir, boolean overwrite,
      final BitmapCallback progress) {
    File temp = new File(context.getCacheDir(), "track_" + System.nanoTime() + ".tmp");
    final Throwable[] error = new Throwable[1];
    new Track(url, temp.getPath(), null, true, new OverlayTrack() {
      @Override
      public void onProgress(int percent) {
        if (progress != null) {
          progress.onResult(Integer.valueOf(percent));
        }
      }

      @Override
      public void onData(Object data) {
      }

      @Override
      public void onStatus(int status) {
      }

      @Override
      public void onError(Throwable throwable) {
        error[0] = throwable;
      }
    }).run();
    try {
      if (error[0] != null) {
        Logger2.warn("Track", "download failed: " + url + " " + error[0]);
        return false;
      }
      byte[] bytes;
      try (InputStream in = new FileInputStream(temp)) {
        bytes = FileUtils.readStreamBytes(in, new byte[8192]);
      }
      if (bytes.length < 32) {
        throw new IOException("too short for a checksummed zip: " + url);
      }
      String checksum = new String(bytes, 0, 32, "US-ASCII");
      byte[] zip = Arrays.copyOfRange(bytes, 32, bytes.length);
      String actual = FileUtils.getStreamMd5(new ByteArrayInputStream(zip));
      if (!actual.equalsIgnoreCase(checksum)) {
        throw new IOException("checksum mismatch: " + url);
      }
      new File(destDir).mkdirs();
      FileUtils.unzip(new ByteArrayInputStream(zip), destDir, overwrite);
      return true;
    } catch (Exception e) {
      Logger2.warn("Track", "can't unpack " + url + ": " + e);
      return false;
    } finally {
      temp.delete();
    }
  }
}
