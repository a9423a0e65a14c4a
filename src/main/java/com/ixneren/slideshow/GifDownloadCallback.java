/*
 * Receives the result of one grid preview download and shows it in the cell that asked for it.
 * Each callback compares its own path with holder.boundUrl, so a result is used only if the holder
 * still waits for that file. A valid GIF is shown through SetSourceRunnable on the main thread. A
 * failed validation or download is logged, reported, and the file is deleted.
 */
package com.ixneren.slideshow;

import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.DownloadCallback;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.ReporterHolder;

import app.util.FileUtils;

import java.io.IOException;

class GifDownloadCallback implements DownloadCallback {
  final GifPickerActivity.GifAdapter adapter;
  final String path;
  final GifPickerActivity.GifViewHolder holder;

  GifDownloadCallback(GifPickerActivity.GifAdapter adapter, String path, GifPickerActivity.GifViewHolder gifViewHolder) {
    this.adapter = adapter;
    this.path = path;
    this.holder = gifViewHolder;
  }

  @Override
  public void onProgress(int progress) {

  }

  @Override
  public void onSuccess(Object result) {
    // The result is cast to a String, but onDownloaded goes on to use this.path, not its argument.
    onDownloaded((String) result);
  }

  @Override
  public void onRetry(int retry) {

  }

  public void onDownloaded(String path) {
    // A holder rebound to another item has a different boundUrl or null, so a stale result is
    // ignored here.
    if (this.path.equals(holder.boundUrl)) {
      // Cleared first, so the holder counts as no longer waiting whether validation passes or
      // fails.
      holder.boundUrl = null;

      if (GiphyStickers.isValidGif(this.path)) {
        AppInfo.runOnMainThread(new SetSourceRunnable(GifDownloadCallback.this));
      } else {
        IOException e = new IOException("Failed to validate gif: " + this.path);
        Logger2.error(GifPickerActivity.TAG, "Gif validation error for: ", e);
        ReporterHolder.getReporter().report(e);
        FileUtils.deleteFile(this.path);
      }
    }

  }

  @Override
  public void onError(final Throwable th) {
    // The same stale check as in onDownloaded, so an error for a recycled holder neither logs nor
    // deletes anything.
    if (path.equals(holder.boundUrl)) {
      holder.boundUrl = null;

      Logger2.error(GifPickerActivity.TAG, "download Error: ", th);
      ReporterHolder.getReporter().report(th);
      FileUtils.deleteFile(path);
    }

  }
}
