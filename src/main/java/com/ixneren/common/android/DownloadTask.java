package com.ixneren.common.android;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Downloads one URL into a file, on the thread that runs it, and reports to its callback. With
 * retry, a failed download is tried up to three times.
 */
public class DownloadTask implements Runnable {
  public static final int STATUS_STARTED = 1;
  public static final int STATUS_FINISHED = 2;
  private static final int ATTEMPTS_WITH_RETRY = 3;

  private final String url;
  private final String destinationPath;
  private final Map<String, String> headers;
  private final boolean retry;
  private final DownloadCallback callback;

  /**
   * @param headers request headers, or null
   */
  public DownloadTask(String url, String destinationPath, Map<String, String> headers, boolean retry,
      DownloadCallback callback) {
    this.url = url;
    this.destinationPath = destinationPath;
    this.headers = headers;
    this.retry = retry;
    this.callback = callback;
  }

  @Override
  public void run() {
    callback.onStatusChange(STATUS_STARTED);
    int attempts = retry ? ATTEMPTS_WITH_RETRY : 1;
    Throwable error = null;
    for (int attempt = 1; attempt <= attempts; attempt++) {
      if (attempt > 1) {
        callback.onRetry(attempt);
      }
      try {
        download();
        callback.onStatusChange(STATUS_FINISHED);
        callback.onSuccess(destinationPath);
        return;
      } catch (IOException | RuntimeException e) {
        error = e;
        new File(destinationPath).delete();
      }
    }
    callback.onStatusChange(STATUS_FINISHED);
    callback.onError(error);
  }

  private void download() throws IOException {
    HttpURLConnection connection =
        (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
    try {
      if (headers != null) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
          connection.setRequestProperty(header.getKey(), header.getValue());
        }
      }
      long length = connection.getContentLengthLong();
      new File(destinationPath).getParentFile().mkdirs();
      try (InputStream in = connection.getInputStream();
          OutputStream out = new FileOutputStream(destinationPath)) {
        byte[] buffer = new byte[16 * 1024];
        long received = 0;
        int lastPercent = -1;
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
          out.write(buffer, 0, n);
          received += n;
          int percent = length > 0 ? (int) (received * 100 / length) : -1;
          if (percent != lastPercent && percent >= 0) {
            lastPercent = percent;
            callback.onProgress(percent);
          }
        }
      }
    } finally {
      connection.disconnect();
    }
  }
}
