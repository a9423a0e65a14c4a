/*
 * Runs a task on its own thread inside a fresh EGL context that shares objects with the owner's
 * context, so doWork can reach the owner's GL resources. run names the thread and calls
 * runInEglContext; on any throwable it calls onError and then hands the throwable to the reporter.
 * runInEglContext takes the EGL14 path when the owner has no eglWrapper and the EGL10 wrapper path
 * otherwise. Both paths create a context and a 1x1 pbuffer surface, make them current, call
 * doWork, then release and destroy them.
 */
package com.ixneren.common.android.video;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;

import com.ixneren.common.android.ReporterHolder;

import gl.GlErrorChecker;

import javax.microedition.khronos.egl.EGL10;

abstract class EglWorker implements Runnable {

  private EglContextInfo owner;

  EglWorker(EglContextInfo owner) {
    this.owner = owner;
  }

  /**
   * Both finally blocks keep the same order: unbind first, then destroy the surface, then the
   * context, so nothing is destroyed while still current on this thread. The null checks skip the
   * steps for objects whose creation never ran or threw.
   */
  private void runInEglContext() {
    if (owner.eglWrapper == null) {
      EGLContext encContext = null;
      EGLSurface surface = null;
      try {
        // Create a new context sharing the owner's context
        int[] attribs = {
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
            EGL14.EGL_NONE
        };
        encContext = EGL14.eglCreateContext(
            owner.eglDisplay,
            owner.eglConfig, owner.eglContext,
            attribs, 0);

        // Create a new EGL surface for the dummy output surface. This is never
        // actually rendered.
        surface =
            EGL14.eglCreatePbufferSurface(
                owner.eglDisplay,
                owner.eglConfig,
                new int[]{
                    EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1,
                    EGL14.EGL_TEXTURE_FORMAT,
                    EGL14.EGL_TEXTURE_RGBA,
                    EGL14.EGL_TEXTURE_TARGET,
                    EGL14.EGL_TEXTURE_2D,
                    EGL14.EGL_NONE
                },
                0);
        GlErrorChecker.checkError("eglCreatePbufferSurface");

        // A failed bind throws before doWork, so doWork only runs with this worker's context
        // current.
        if (!EGL14.eglMakeCurrent(owner.eglDisplay, surface, surface, encContext)) {
          throw new RuntimeException("EGL14.eglMakeCurrent failed");
        }
        doWork();
      } finally {

        if (encContext != null) {
          EGL14.eglMakeCurrent(owner.eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
              EGL14.EGL_NO_CONTEXT);
        }
        if (surface != null) {
          EGL14.eglDestroySurface(owner.eglDisplay, surface);
        }

        if (encContext != null) {
          EGL14.eglDestroyContext(owner.eglDisplay,encContext);
        }
      }
    } else {
      javax.microedition.khronos.egl.EGLContext encContext = null;
      javax.microedition.khronos.egl.EGLSurface surface = null;
      try {
        // Create a new context sharing the owner's context
        int[] attribs = {
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
            EGL14.EGL_NONE
        };
        encContext = owner.eglWrapper.eglCreateContext(
            owner.eglDisplayCompat,
            owner.eglConfigCompat, owner.eglContextCompat,attribs);

        surface = owner.eglWrapper.eglCreatePbufferSurface(
                owner.eglDisplayCompat,
                owner.eglConfigCompat,
                new int[]{
                    EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1,
                    EGL14.EGL_TEXTURE_TARGET,EGL14.EGL_NO_TEXTURE,
                    EGL14. EGL_TEXTURE_FORMAT,EGL14.EGL_NO_TEXTURE,
                    EGL14.EGL_NONE
                });
        GlErrorChecker.checkError("eglCreatePbufferSurface");

        if (!owner.eglWrapper.eglMakeCurrent(owner.eglDisplayCompat,surface,surface, encContext)) {
          throw new RuntimeException("egl10.eglMakeCurrent failed");
        }
        doWork();
      } finally {
        if (encContext != null) {
          owner.eglWrapper.eglMakeCurrent(owner.eglDisplayCompat, EGL10.EGL_NO_SURFACE,
              EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        }
        if (surface != null) {
          owner.eglWrapper.eglDestroySurface(owner.eglDisplayCompat,surface);
        }

        if (encContext != null) {
          owner.eglWrapper.eglDestroyContext(owner.eglDisplayCompat,encContext);
        }
      }
    }
  }

  /**
   * Subclass hook that runs on the worker thread before the throwable is reported; by default it
   * does nothing.
   */
  protected void onError() {}

  @Override
  public void run() {
    // The thread carries the worker's toString value as its name for the rest of run.
    Thread.currentThread().setName(this.toString());

    try {
      runInEglContext();
    } catch (Throwable e) {
      onError();
      ReporterHolder.getReporter().report(e);
    }

    StringBuilder sb =
        new StringBuilder()
            .append("Ended prefetch thread [")
            .append(Thread.currentThread().getName())
            .append("]");
  }

  /**
   * Called with this worker's shared context current on the calling thread; the surface and
   * context are torn down as soon as it returns or throws.
   */
  abstract void doWork();
}
