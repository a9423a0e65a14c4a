package com.ixneren.video.rendering;

import android.content.Context;

/**
 * Watches the {@link VideoRenderingService} between start and stop, to tell whether a render is
 * running.
 */
public class RenderingMonitor {
  private final RenderingManager manager = new RenderingManager();

  public interface Status {
    boolean isBusy();
  }

  public void start(Context context, Runnable onConnected) {
    manager.bind(context, onConnected);
  }

  public void stop(Context context) {
    manager.unbind(context);
  }

  /**
   * Busy while the service renders; not busy when it is not bound.
   */
  public Status getStatus() {
    final VideoRenderingService renderer = manager.getRenderer();
    return new Status() {
      @Override
      public boolean isBusy() {
        return renderer != null && renderer.isRendering();
      }
    };
  }
}
