package com.ixneren.common.android;

/**
 * Progress and outcome of a DownloadTask; the result is the destination path.
 */
public interface DownloadCallback {

  void onSuccess(Object result);

  void onError(Throwable error);

  /** Percent of the body received, when its length is known. */
  default void onProgress(int progress) {
  }

  /** Attempt number of a retry that is about to start. */
  default void onRetry(int retry) {
  }

  /** DownloadTask.STATUS_STARTED or STATUS_FINISHED. */
  default void onStatusChange(int status) {
  }
}
