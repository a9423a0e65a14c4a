/*
 * Shows a callback's downloaded preview file in its holder; it is posted to the main thread.
 */
package com.ixneren.slideshow;

class SetSourceRunnable implements Runnable {
  final GifDownloadCallback callback;

  SetSourceRunnable(GifDownloadCallback downloadCallback) {
    this.callback = downloadCallback;
  }

  @Override
  public void run() {
    callback.holder.showGif(callback.path);
  }
}
