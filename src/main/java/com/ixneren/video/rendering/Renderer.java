/*
 * Encodes the picture track of a render job into an MP4 with no sound. render first configures and
 * starts a MediaCodec encoder, then binds an EGL context to the encoder's input surface and
 * creates a MediaMuxer that is not yet started. It then steps a fake clock through every frame
 * time, drawing and swapping each frame and draining the encoder after each swap. drainEncoder
 * starts the muxer when the encoder reports its output format. The encoder, muxer, track index and
 * started flag are fields shared by render, drainEncoder and release, and they are not reset after
 * a render.
 */
package com.ixneren.video.rendering;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import app.util.Clocks;
import concurrency.CancelSignal;

import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.video.EglContextInfo;
import com.ixneren.common.android.video.GlMoviePlayer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The video encoder of a render job: plays the job's timeline frame by frame with GlMoviePlayer
 * into the input surface of a MediaCodec encoder (through EGL) and writes the encoded stream with
 * MediaMuxer to the job's temp path. The sound is mixed in afterwards by the job's muxer.
 */
public class Renderer {
  private static final String TAG = "Renderer";
  /**
   * Frame times are whole milliseconds at 1000/30 ms steps, so frame 1 is at 33 ms and frame 2 at
   * 66 ms.
   */
  private static final int FRAME_RATE = 30;
  private static final int I_FRAME_INTERVAL_SECONDS = 1;
  /**
   * 10 ms per wait for an output buffer.
   */
  private static final long DEQUEUE_TIMEOUT_US = 10000;
  /** Dequeue timeouts in a row after the end of input before the encoder counts as stuck: 5 s. */
  private static final int MAX_IDLE_DRAINS = 500;
  /** EGL_RECORDABLE_ANDROID: the config can draw into an encoder's input surface. */
  private static final int EGL_RECORDABLE_ANDROID = 0x3142;

  /**
   * Called with a percentage from 1 to 100, and only when the value changes.
   */
  public interface ProgressListener {
    void onProgress(int progress);
  }

  private MediaCodec encoder;
  private MediaMuxer muxer;
  /**
   * Stays -1 until the encoder reports its output format.
   */
  private int trackIndex = -1;
  /**
   * Guards both sample writes and muxer.stop, because a MediaMuxer accepts neither before start.
   */
  private boolean muxerStarted;
  /**
   * Reused by every dequeue; each dequeue overwrites its offset, size, flags and time.
   */
  private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

  /**
   * The audio is never written here; the service mixes it in with the job's muxer.
   */
  public boolean handlesMuxing() {
    return false;
  }

  /**
   * @return 0 when the video is written, -2 when cancelled
   */
  public int render(MuxRequest job, ProgressListener listener, CancelSignal cancelSignal) throws VideoRenderingException {
    VideoProfile profile = job.getProfile();
    int width = profile.getWidth();
    int height = profile.getHeight();
    // Milliseconds: the Long from the job is unboxed, then narrowed to int.
    int durationMs = (int) (long) job.getDuration();
    // One codec is chosen, and its MIME type is used for both the format and the encoder.
    VideoCodec codec = VideoCodec.getBestCodec();

    EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    Surface inputSurface = null;
    GlMoviePlayer player = null;
    try {
      MediaFormat format = MediaFormat.createVideoFormat(codec.getMimeType(), width, height);
      // Surface colour format makes the encoder take frames from a Surface rather than from input
      // buffers, which createInputSurface needs.
      format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
      format.setInteger(MediaFormat.KEY_BIT_RATE, profile.getBitRate());
      format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
      format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL_SECONDS);
      encoder = MediaCodec.createEncoderByType(codec.getMimeType());
      encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      // MediaCodec allows createInputSurface only after configure and before start.
      inputSurface = encoder.createInputSurface();
      encoder.start();

      display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
      int[] version = new int[2];
      // The major and minor EGL versions are written to slots 0 and 1.
      if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
        throw new VideoRenderingException("eglInitialize failed", VideoRenderingException.Reason.ENCODING);
      }
      EGLConfig[] configs = new EGLConfig[1];
      int[] numConfigs = new int[1];
      // Asks for 8-bit RGBA, OpenGL ES 2 and a recordable config, ending with EGL_NONE.
      int[] configAttribs = {
          EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
          EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE
      };
      if (!EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0) {
        throw new VideoRenderingException("no recordable EGL config", VideoRenderingException.Reason.ENCODING);
      }
      eglContext = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
          new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
      // A window surface over the encoder's input, so each swap hands one frame to the encoder.
      eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], inputSurface, new int[] {EGL14.EGL_NONE}, 0);
      if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, eglContext)) {
        throw new VideoRenderingException("eglMakeCurrent failed", VideoRenderingException.Reason.ENCODING);
      }

      // Not started here; a track can only be added once drainEncoder sees the output format.
      muxer = new MediaMuxer(job.getTempPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

      // The player's clock is moved to each frame's time; textures load on this thread as the
      // frames need them, and video clips are waited for.
      Clocks.FakeClock clock = Clocks.createFakeClock();
      long clockBase = 1000;
      clock.setCurrentTime(clockBase);
      player = new GlMoviePlayer(job.getContext(), clock, false);
      player.setEglContextInfo(new EglContextInfo(eglContext, display, configs[0]));
      // Player errors are stored and checked after each draw, so they are raised on this thread as
      // a VideoRenderingException.
      final AtomicReference<Exception> playerError = new AtomicReference<>();
      player.setErrorListener(new GlMoviePlayer.ErrorListener() {
        @Override
        public void onError(Exception e) {
          playerError.set(e);
        }
      });
      // The GL callbacks are called directly with a null GL argument, and the viewport is set to
      // the profile's size.
      player.onSurfaceCreated(null, null);
      player.onSurfaceChanged(null, width, height);
      player.setTimeline(job.getTimeline());
      player.play();

      int lastProgress = -1;
      // Rounds up: 2500 ms gives (75000 + 999) / 1000 = 75 frames, and 2510 ms gives 76 frames.
      int frames = (int) ((durationMs * (long) FRAME_RATE + 999) / 1000);
      for (int frame = 0; frame < frames; frame++) {
        int timeMs = (int) (frame * 1000L / FRAME_RATE);
        if (cancelSignal.isCancelled()) {
          // The finally block still stops the player and releases everything.
          return -2;
        }
        clock.setCurrentTime(clockBase + timeMs);
        player.waitForFrame(timeMs, cancelSignal);
        player.onDrawFrame(null);
        if (playerError.get() != null) {
          throw new VideoRenderingException(playerError.get(), VideoRenderingException.Reason.ENCODING);
        }
        // Presentation time is in nanoseconds, so frame 1 at 33 ms is stamped 33,000,000.
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, timeMs * 1000000L);
        EGL14.eglSwapBuffers(display, eglSurface);
        // A non-blocking drain after each frame keeps the encoder's output queue from filling.
        drainEncoder(false);
        // With 75 frames, frame 0 gives 1 and the last frame gives 100.
        int progress = (int) (100L * (frame + 1) / frames);
        if (progress != lastProgress) {
          lastProgress = progress;
          listener.onProgress(progress);
        }
      }
      // Ends the surface input; the blocking drain then waits for the end-of-stream buffer.
      encoder.signalEndOfInputStream();
      drainEncoder(true);
      return 0;
    } catch (IOException e) {
      throw new VideoRenderingException(e, VideoRenderingException.Reason.OTHER);
    } catch (OutOfMemoryError e) {
      throw new VideoRenderingException(e, VideoRenderingException.Reason.OUT_OF_MEMORY);
    } catch (IllegalStateException | IllegalArgumentException e) {
      throw new VideoRenderingException(e, VideoRenderingException.Reason.ENCODING);
    } finally {
      if (player != null) {
        player.stop();
      }
      // Runs on success, on cancel and on every failure.
      release(display, eglContext, eglSurface, inputSurface);
    }
  }

  /**
   * Moves the encoded output to the muxer. Without endOfStream it returns as soon as the encoder
   * has nothing ready; with it, it waits for the end-of-stream buffer.
   */
  private void drainEncoder(boolean endOfStream) throws VideoRenderingException {
    // Reset on each real buffer, so only consecutive empty waits count.
    int idle = 0;
    while (true) {
      int index = encoder.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US);
      if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
        if (!endOfStream) {
          return;
        }
        if (++idle > MAX_IDLE_DRAINS) {
          throw new VideoRenderingException("the encoder did not finish the stream", VideoRenderingException.Reason.TIMEOUT);
        }
      } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        // The muxer's tracks are fixed once it has started, so a second format cannot be added.
        if (muxerStarted) {
          throw new VideoRenderingException("encoder format changed twice", VideoRenderingException.Reason.ENCODING);
        }
        // addTrack must come before start.
        trackIndex = muxer.addTrack(encoder.getOutputFormat());
        muxer.start();
        muxerStarted = true;
      } else if (index >= 0) {
        idle = 0;
        ByteBuffer data = encoder.getOutputBuffer(index);
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
          // The codec data went to the muxer with the output format.
          bufferInfo.size = 0;
        }
        // Samples that arrive before the muxer has started are released without being written.
        if (bufferInfo.size > 0 && muxerStarted && data != null) {
          // Restricts the buffer to the valid bytes that the BufferInfo describes.
          data.position(bufferInfo.offset);
          data.limit(bufferInfo.offset + bufferInfo.size);
          muxer.writeSampleData(trackIndex, data, bufferInfo);
        }
        // Returns the buffer so the encoder can reuse it.
        encoder.releaseOutputBuffer(index, false);
        // An end-of-stream buffer can carry data; that data has been written before the method
        // returns.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
          return;
        }
      }
    }
  }

  /**
   * Encoder and muxer are released first, then the EGL objects, then the input surface.
   */
  private void release(EGLDisplay display, EGLContext eglContext, EGLSurface eglSurface, Surface inputSurface) {
    try {
      if (encoder != null) {
        encoder.stop();
        encoder.release();
      }
      if (muxer != null) {
        if (muxerStarted) {
          // Stopping a MediaMuxer that was never started throws, so stop is called only after
          // start.
          muxer.stop();
        }
        muxer.release();
      }
    } catch (IllegalStateException e) {
      // The exception is logged, so the EGL teardown below still runs.
      Logger2.warn(TAG, "releasing the encoder: " + e);
    }
    if (display != EGL14.EGL_NO_DISPLAY) {
      // Unbinds the context before the surface and context are destroyed.
      EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
      if (eglSurface != EGL14.EGL_NO_SURFACE) {
        EGL14.eglDestroySurface(display, eglSurface);
      }
      if (eglContext != EGL14.EGL_NO_CONTEXT) {
        EGL14.eglDestroyContext(display, eglContext);
      }
      EGL14.eglTerminate(display);
    }
    if (inputSurface != null) {
      inputSurface.release();
    }
  }
}
