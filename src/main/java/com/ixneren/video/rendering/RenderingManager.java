package com.ixneren.video.rendering;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds a screen to the {@link VideoRenderingService}: the bound service is the renderer.
 */
public class RenderingManager {
  private VideoRenderingService renderer;
  private Runnable onConnected;
  private boolean bound;

  private final ServiceConnection connection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      if (service instanceof VideoRenderingService.LocalBinder) {
        renderer = ((VideoRenderingService.LocalBinder) service).getService();
        if (onConnected != null) {
          onConnected.run();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      renderer = null;
    }
  };

  private final Notifier notifier = new Notifier();

  /**
   * The render notification of the bound service.
   */
  public class Notifier {
    public void cancel() {
      if (renderer != null) {
        renderer.stopForegroundNotification();
      }
    }
  }

  /**
   * @param onConnected runs once the service is bound; may be null.
   */
  public void bind(Context context, Runnable onConnected) {
    this.onConnected = onConnected;
    bound = context.bindService(new Intent(context, VideoRenderingService.class), connection, Context.BIND_AUTO_CREATE);
  }

  public void unbind(Context context) {
    if (bound) {
      context.unbindService(connection);
      bound = false;
    }
    renderer = null;
  }

  /**
   * The bound service, or null while not bound.
   */
  public VideoRenderingService getRenderer() {
    return renderer;
  }

  public Notifier getNotifier() {
    return notifier;
  }
}
