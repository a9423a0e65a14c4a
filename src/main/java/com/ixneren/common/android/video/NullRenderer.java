package com.ixneren.common.android.video;

import app.imaging.LoadError;

/**
 * Draws nothing and holds the given LoadError. isReady is always true and updateFrame is always
 * false.
 */
class NullRenderer extends VideoFrameRenderer {

  NullRenderer(LoadError loadError) {
    setErrorCode(loadError);
  }

  @Override
  public void draw(
      TrimmedClip trimmedObjectInfo,
      GlMoviePlayer.VertexBuffers vertexBuffers,
      int widthPx) {}

  @Override
  public boolean isReady() {
    return true;
  }

  @Override
  public void release(boolean deleteTextures, boolean waitForPlayerToFinish) {}

  public void prepareNext(boolean pushToNext, boolean endReached) {}

  @Override
  public void seekTo(int frame) {}

  @Override
  public boolean updateFrame() {
    return false;
  }
}
