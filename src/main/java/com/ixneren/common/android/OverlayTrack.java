package com.ixneren.common.android;

/**
 * Listener of a Track download.
 */
public interface OverlayTrack {
  /** Percent of the download done, when the size is known. */
  void onProgress(int progress);

  /** The download is complete; data is the local path. */
  void onData(Object data);

  /** The HTTP status of the response. */
  void onStatus(int status);

  void onError(Throwable throwable);
}
