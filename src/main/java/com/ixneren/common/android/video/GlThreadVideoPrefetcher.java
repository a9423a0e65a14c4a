/*
 * On an EGL worker, builds a VideoFrameRenderer for one video source at the given size, using the
 * Clock and options it was given, and hands the renderer to the player slot. An IOException during
 * building is rethrown as IllegalStateException, so the slot gets no renderer on failure. toString
 * names the source by path and start offset.
 */
package com.ixneren.common.android.video;

import app.util.Clocks.Clock;

import java.io.IOException;
import java.util.Map;

class GlThreadVideoPrefetcher extends EglWorker {

  private GlMoviePlayer.PlayerSlot callback;
  private Map options;
  private int width;
  private int height;
  private Clock textureInfo;
  private VideoSource source;

  GlThreadVideoPrefetcher(EglContextInfo contextInfo,
      VideoSource source, int width, int height, Clock textureInfo,
      Map options, GlMoviePlayer.PlayerSlot callback) {

    super(contextInfo);
    this.source = source;
    this.width = width;
    this.height = height;
    this.textureInfo = textureInfo;
    this.options = options;
    this.callback = callback;
  }

  @Override
  protected void doWork() {
    try {
      VideoFrameRenderer renderer =
          new VideoFrameRenderer(
              textureInfo, source, options, width, height);

      callback.setRenderer(renderer);
      new StringBuilder().append("Allocated texture and initialized renderer for: ").append(toString());
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public String toString() {
    return "GLThreadVideoPrefetcher for " +
        source.getPath()
        + ":" + source.getStartOffsetMs();
  }
}
