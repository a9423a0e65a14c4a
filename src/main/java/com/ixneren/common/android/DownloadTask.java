/*
 * Runs one download by driving a Track with a callback that forwards its progress and result, and
 * retries by looping over fresh Tracks. STARTED is reported once at the start, and FINISHED once
 * before onSuccess or onError.
 */
package com.ixneren.common.android;

import java.io.File;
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
    // With retry the URL is tried at most three times; without it, once.
    int attempts = retry ? ATTEMPTS_WITH_RETRY : 1;
    // A one-slot array lets the anonymous callback record the failure of the current attempt.
    final Throwable[] error = new Throwable[1];
    for (int attempt = 1; attempt <= attempts; attempt++) {
      if (attempt > 1) {
        // Receives 2 or 3, the number of the attempt about to begin.
        callback.onRetry(attempt);
      }
      // Reset so that a failure of an earlier attempt is not taken for this one's.
      error[0] = null;
      new Track(url, destinationPath, headers, true, new OverlayTrack() {
        @Override
        public void onProgress(int progress) {
          callback.onProgress(progress);
        }

        @Override
        public void onData(Object data) {
          callback.onStatusChange(STATUS_FINISHED);
          callback.onSuccess(data);
        }

        @Override
        public void onStatus(int status) {
        }

        @Override
        public void onError(Throwable throwable) {
          error[0] = throwable;
        }
      }).run();
      // No recorded error means onData has already reported success.
      if (error[0] == null) {
        return;
      }
      // Removes what the failed attempt wrote, before a retry or the final error.
      new File(destinationPath).delete();
    }
    callback.onStatusChange(STATUS_FINISHED);
    // Reports only the error of the last attempt.
    callback.onError(error[0]);
  }
}
