/*
 * GLSurfaceView that uses a GlMoviePlayer as its GLES 2.0 renderer and draws only on request. The
 * custom context factory passes each new EGL context, together with its display, config and EGL10
 * object, to the player before returning it. Player callbacks are forwarded to the UI thread with
 * post, each through a runnable that reads its listener again when it runs. The public methods
 * pass playback commands and queries straight to the player.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import app.util.Clocks;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * A GLSurfaceView that can play video movies.
 */
class VideoGlView extends GLSurfaceView {

  public interface RenderListener {
    void onRender();
  }

  public interface ReadyListener {
    void onReady();
  }

  public interface PlayerStateListener {
    void onStateChanged();
  }

  private GlMoviePlayer renderer;
  private RenderListener renderListener;
  private ReadyListener readyListener;
  private PlayerStateListener stateListener;

  /**
   * The listener is read when the runnable runs, not when it is posted, so a listener cleared in
   * between is not called.
   */
  private Runnable renderListenerRunnable =
      new Runnable() {
        @Override
        public void run() {
          if (renderListener != null) {
            renderListener.onRender();
          }
        }
      };

  private Runnable readyListenerRunnable =
      new Runnable() {
        @Override
        public void run() {
          if (readyListener != null) {
            readyListener.onReady();
          }
        }
      };

  private Runnable stateListenerRunnable =
      new Runnable() {
        @Override
        public void run() {
          if (stateListener != null) {
            stateListener.onStateChanged();
          }
        }
      };

  public VideoGlView(Context context) {
    super(context);
    initView();
  }

  private void initView() {
    setEGLContextClientVersion(2);      // select GLES 2.0
    // Keeps the context, and with it the EglContextInfo handed to the player, alive across pause
    // where the device allows it.
    setPreserveEGLContextOnPause(true);
    setEGLContextFactory(
        new EGLContextFactory() {

          @Override
          public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            int[] contextAttrs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
            };
            EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttrs);
            // renderer is assigned later in initView, but this runs only when the GL thread
            // creates a context, after setRenderer has started that thread, so renderer is set by
            // then.
            renderer.setEglContextInfo(
                new EglContextInfo(
                    context, display, eglConfig, egl));
            return context;
          }

          @Override
          public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            egl.eglDestroyContext(display, context);
          }
        });
    Clocks.SystemClock systemClock = Clocks.getSystemClock();
    renderer = new GlMoviePlayer( getContext(),systemClock,true);
    renderer.setViewInvalidator(
        new GlMoviePlayer.ViewInvalidator() {

          @Override
          public void invalidate() {
            VideoGlView.this.requestRender();
          }
        });
    // GLSurfaceView needs the client version and context factory set before this call and the
    // render mode set after it, which is why the lines are in this order.
    setRenderer(renderer);
    renderer.setFrameListener(
        new GlMoviePlayer.FrameListener() {

          @Override
          public void onFrame() {
            // Frames drawn while the player is not ready are not reported.
            if (isLoading()) {
              return;
            }
            if (renderListener != null) {
              post(renderListenerRunnable);
            }
          }
        });
    renderer.setCompletionListener(
        new GlMoviePlayer.CompletionListener() {

          @Override
          public void onComplete() {
            if (readyListener != null) {
              post(readyListenerRunnable);
            }
          }
        });
    renderer.setErrorListener(
        new GlMoviePlayer.ErrorListener() {

          @Override
          public void onError(Exception error) {
            if (stateListener != null) {
              post(stateListenerRunnable);
            }
          }
        });

    // In this mode the view draws only when requestRender is called, which the view invalidator
    // does for the player.
    setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
  }

  public int getCurrentFrame() {
    return renderer.getPosition();
  }

  public float getSpeed() {
    // Returns the player's progress value under the name getSpeed.
    return renderer.getProgress();
  }

  public boolean isPaused() {
    return renderer.isPaused();
  }

  public boolean isLoading() {
    return !renderer.isReady();
  }

  public boolean isFinished() {
    return renderer.isFinished();
  }

  public void play() {
    renderer.play();
  }

  public void pause() {
    renderer.pause();
  }

  @Override
  public void onPause() {
    // Pauses playback before GLSurfaceView suspends its render thread.
    pause();
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
  }

  public void setSpeed(float speed) {
    // Passes the value to the player's seek, the same call that reset makes with 0.
    renderer.seek(speed);
  }

  public void setRenderListener(RenderListener l) {
    renderListener = l;
  }

  public void setReadyListener(ReadyListener l) {
    readyListener = l;
  }

  public void setStateListener(PlayerStateListener l) {
    stateListener = l;
  }

  public void setPlaybackListener(VideoTimeline l) {
    renderer.setTimeline(l);
  }

  public void setContentHeight(int contentHeight) {
    renderer.setContentHeight(contentHeight);
  }

  /**
   * Moves a paused movie back to its start.
   */
  public void reset() {
    renderer.seek(0);
  }
}
