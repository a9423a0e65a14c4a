package com.ixneren.common.android;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Media store URIs of files to share. Call off the main thread: it waits for the media scanner.
 */
public abstract class ShareUriHelper {

  /**
   * Has the media scanner index the file and returns its content URI, or null when the scan gives
   * none within timeoutMillis.
   */
  public static Uri getContentUri(Context context, String path, long timeoutMillis) {
    final CountDownLatch scanned = new CountDownLatch(1);
    final AtomicReference<Uri> result = new AtomicReference<>();
    MediaScannerConnection.scanFile(context.getApplicationContext(), new String[] {path}, null,
        (scannedPath, uri) -> {
          result.set(uri);
          scanned.countDown();
        });
    try {
      scanned.await(timeoutMillis, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return result.get();
  }
}
