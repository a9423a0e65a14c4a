/*
 * Decodes the first video track of a local file onto a Surface with MediaCodec, pacing frames
 * against an injected Clock and scaling all times by a speed factor. Callers call setDataSource
 * and setSurface, and optionally setSpeedFactor, then prepare, which reads the track metadata and
 * starts a DecoderThread. play, pause, seekToMillis and stop only post a command into a shared
 * one-slot ActionSignal. The decoder thread feeds samples in, renders output frames, sleeps until
 * each frame is due while playing, and blocks on the signal while paused. It owns the extractor,
 * codec and Surface and releases all three when it exits.
 */
package com.ixneren.common.android.video;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import app.util.Clocks.Clock;

import com.ixneren.common.android.DebugFlags;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.ReporterHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Plays video to any Surface.
 * Supports play speeds other than 1.0.
 * <p>
 * It can play back a single video at a time, jump to a certain point and pause.
 * <p>
 * A separate thread is responsible for decoding.
 */
public class SurfaceVideoPlayer {

  public static final boolean DEBUG = DebugFlags.isEnabled();
  
  /**
   * Source of wall-clock time and sleeps for frame pacing and for the end-of-stream time limit.
   */
  private Clock clock;
  /**
   * Static, so the constructor's debug-mode rename applies to every instance at once.
   */
  public static String TAG = "SurfaceVideoPlayer";

  

  /**
   * Set by setDataSource; prepare refuses to run while it is null.
   */
  private String dataSourcePath;
  /**
   * Given to each decoder in configure and released by the decoder thread when it exits.
   */
  private Surface outputSurface;

  private int videoWidth;
  private int videoHeight;
  /**
   * Duration on the playback timeline, which is the file duration divided by speedFactor; seeks
   * are clamped to it.
   */
  private long durationUs;

  /**
   * Presentation time of the last rendered frame divided by speedFactor; volatile because the
   * decoder thread writes it and other threads read it.
   */
  private volatile long currentPositionUs;

  private PlaybackListener playbackListener = null;
  private SeekListener seekListener = null;

  /**
   * True from the start of prepare until stop or a failed prepare; play, pause, seeking and
   * getRotation throw while it is false.
   */
  private boolean prepared = false;

  private int rotation = 0;

  /**
   * Presentation times are divided by it and seek targets multiplied by it to get back to file
   * time. Example: at 2.0, a frame stamped 4 s in the file is due 2 s into playback.
   */
  private float speedFactor = 1.0f;
  /**
   * Set by the decoder thread once run finishes, whether decoding ended normally or with an error.
   */
  private boolean finished = false;

  private DecoderThread decoderThread;

  /**
   * Created in prepare and handed to the decoder thread, which releases it.
   */
  private MediaExtractor extractor = null;
  /**
   * Index of the first video track, found by selectVideoTrack in prepare.
   */
  private int videoTrackIndex;

  /**
   * Single command slot between caller threads, which post play, pause, seek or stop, and the
   * decoder thread, which takes them.
   */
  private ActionSignal actionSignal = new ActionSignal();

  /**
   * True if video was rotated, but without rotation information in file.
   */
  private boolean rotatedNaturally = false;

  static interface PlaybackHandle {}

  interface PlaybackListener {

    /**
     * Called when the video can play from start.
     */
    void onReady(SurfaceVideoPlayer player);

    void onError(Exception e);
  }
  
  interface SeekListener {
    void onSeekComplete(SurfaceVideoPlayer player);
  }

  /**
   * One-slot mailbox where 0 means empty. A newer post overwrites a command that has not been
   * taken yet, so a play followed quickly by a pause delivers only the pause.
   */
  private static class ActionSignal {
    private int value = 0;

    public synchronized void reset() {
      // Posting 0 empties the slot without waking any waiter.
      post(0);
    }

    /**
     * Non-blocking read used while playing; it returns 0 when nothing is pending and leaves the
     * slot empty.
     */
    public synchronized int consume() {
      int val = value;
      value = 0;
      return val;
    }

    public synchronized void post(int val) {
      // Reposting the pending value changes nothing and wakes no one.
      if (value == val) {
        return;
      }

      value = val;
      if (val == 0) {
        return;
      }
      
      notifyAll();
    }

    /**
     * Blocks the decoder thread until a non-zero command arrives, then takes it and empties the
     * slot; interrupts are swallowed and the wait resumes.
     */
    synchronized int await() {
      while (value == 0) {
        try {
          wait();
        } catch (InterruptedException e) {
        }
      }
      
      int val = value;
      value = 0;
      return val;
    }
  }

  /**
   * Does the decoding and seeking in a separate thread.
   *
   */
  private class DecoderThread extends Thread {


    /**
     * Written by both the decoder thread and caller threads through setState, hence volatile.
     */
    private volatile int state = STATE_INIT;
    /**
     * Set by cancel or on ACTION_STOP; each decode loop checks it at the top of every iteration.
     */
    private boolean stopRequested = false;
    /**
     * Captured when prepare constructs the thread, after the extractor has selected the video
     * track.
     */
    private MediaExtractor extractor = SurfaceVideoPlayer.this.extractor;
    /**
     * Seek target on the playback timeline in microseconds, written by seek on a caller thread and
     * read by the decoder thread.
     */
    private long seekPositionUs = 0;

    /**
     * Repeats decode passes until a stop is requested. Each pass builds a fresh decoder for the
     * track's MIME type, runs decodeFrames to the end of the stream, releases the codec, then
     * waits in handleEndOfStream for a seek, which starts the next pass, or a stop. Any failure is
     * reported and rethrown as IOException, and the finally block releases the codec, extractor
     * and output Surface in every case.
     */
    private void runDecoding() throws IOException {
      MediaCodec decoder = null;
      try {
        while (!stopRequested) {
          MediaFormat format = extractor.getTrackFormat(videoTrackIndex);
          format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);

          String mime = format.getString(MediaFormat.KEY_MIME);
          if (DEBUG) {
            String msg = "Allocating decoder for mime " + mime + ". File path: " + dataSourcePath;
          }
          decoder = MediaCodec.createDecoderByType(mime);
          
          decodeFrames(format, decoder);
          releaseCodec(decoder);
          // Cleared so the finally block does not release the same codec a second time.
          decoder = null;
          handleEndOfStream();
        }
        
      } catch (Exception e) {
        ReporterHolder.getReporter().report(e);
        throw new IOException(e);
      } finally {
        releaseCodec(decoder);

        extractor.release();
        extractor = null;

        outputSurface.release();
      }
    }

    /**
     * Runs one decode pass, pushing extractor samples into the codec and rendering every non-empty
     * output buffer to the Surface. It returns once an end-of-stream buffer comes out, once a
     * second has passed after input ended without one, or when a stop is requested. Frame pacing,
     * seeking and pausing all happen where an output buffer is released.
     */
    private void decodeFrames(MediaFormat format, MediaCodec decoder) {
      decoder.configure(format, outputSurface, null, 0);
      decoder.start();

      ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

      boolean inputDone = false;
      boolean outputDone = false;

      // Playback position in ms that play resumes from after a pause or a seek.
      int playPositionMillis = 0;
      // Clock time that matches playback position 0, so the current time minus this gives the
      // elapsed position.
      long playTimeStamp = 0; // in millis
      // Clock time when the end-of-stream input was queued, used for the one-second limit below.
      long eosTime = 0;
      while (!outputDone && !stopRequested) {
        if (DEBUG) {
          String log = "Reader thread loop inputDone=" + inputDone +
                          " outputDone=" + outputDone;
        }

        if (!inputDone) {
          // Waits up to 10 ms for a free input buffer; on timeout the loop goes on to drain
          // output.
          int inputBufIndex = decoder.dequeueInputBuffer(10000);
          if (inputBufIndex >= 0) {
            ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];
            int chunkSize = extractor.readSampleData(inputBuf, 0);
            if (DEBUG) {
              String msg = "Read Chunk size " + chunkSize;
            }
            // A negative size means the extractor has no more samples.
            if (chunkSize < 0) {
              // End of stream -- send empty frame with EOS flag set.
              decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L,
                  MediaCodec.BUFFER_FLAG_END_OF_STREAM);
              inputDone = true;
              eosTime = clock.getCurrentTimeMillis();
            } else {
              
              // Only the video track was selected in prepare, so a sample from another index is
              // only logged.
              if (extractor.getSampleTrackIndex() != videoTrackIndex) {
                Logger2.warn(TAG, "WEIRD: got sample from track " +
                        extractor.getSampleTrackIndex() + ", expected " + videoTrackIndex);
              }
              
              long presentationTimeUs = extractor.getSampleTime();
              
              decoder.queueInputBuffer(inputBufIndex, 0, chunkSize,
                  presentationTimeUs, 0 /*flags*/);
              if (DEBUG) {
                String fs =
                    "Queued buffer, size=" + chunkSize + " presentationTimeUs=" + presentationTimeUs + " delta: " + (
                        (presentationTimeUs / 1000) - (seekPositionUs / 1000));
              }
              // Moves the extractor on to the sample for the next input buffer.
              extractor.advance();
            }
          }
        }

        if (inputDone && !outputDone) {
          long now = clock.getCurrentTimeMillis();
          // Bounds the wait for the output end-of-stream flag, so a codec that never emits it
          // cannot keep this loop running.
          if (now - eosTime >= 1000) {
            ReporterHolder.getReporter().report(new IllegalStateException("Giving up on waiting for outputDone"));
            outputDone = true;
          }
        }

        if (!outputDone) {
          // Negative results are status codes; with a Surface attached, the contents of output
          // buffers are not read here.
          int outputBufIndex = decoder.dequeueOutputBuffer(info, 10000 /* timeoutUs */);
          if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // no output available yet
          } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // nothing to do, output goes to the surface
          } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat newFormat = decoder.getOutputFormat();
            if (DEBUG) {
              String msg = "Decoder output format changed: " + newFormat;
            }
          } else if (outputBufIndex < 0) {
            throw new IllegalStateException("Unexpected result from" +
                " decoder.dequeueOutputBuffer: " + outputBufIndex);
          } else { // decoderStatus >= 0
            if (DEBUG) {
              String msg = "surface decoder given buffer " +
                  outputBufIndex + " size " + info.size;
            }
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
              outputDone = true;
            }

            // Empty output buffers are released without rendering and skip pacing and state
            // handling.
            boolean doRender = (info.size != 0);
            // Elapsed playback time in ms, measured from playTimeStamp.
            int positionInPlayMs = (int) (clock.getCurrentTimeMillis() - playTimeStamp);
            if (doRender) {

              // Due time of the frame on the playback timeline. Example: a pts of 4,000,000 us at
              // speed 2.0 gives 4000 / 2 = 2000 ms.
              int presentationTimeMs = (int) ((info.presentationTimeUs / 1000) / speedFactor);
              
              if (state == STATE_PLAY) {
                // A frame whose due time has already passed is rendered at once; late frames are
                // not dropped.
                if (positionInPlayMs < presentationTimeMs) {
                  
                  
                  // Example: a frame due at 2000 ms with the position at 1500 ms sleeps 500 ms
                  // before it is rendered.
                  int sleepTimeMs = presentationTimeMs - positionInPlayMs;
                  if (DEBUG) {
                    String msg = "Waiting " + sleepTimeMs + " at " + positionInPlayMs;
                  }
                  clock.sleep(sleepTimeMs);
                }
              } else if (state == STATE_SEEK) {
                int seekPositionMillis = (int) (seekPositionUs / 1000);
                // During a seek, decoded frames are still rendered. The seek ends at the first
                // frame at or past the target, or at once if input has already ended. Decoding
                // starts at the previous sync frame, so earlier frames come through first.
                if (inputDone || presentationTimeMs >= seekPositionMillis) {
                  // seek complete:
                  setState(STATE_PAUSE);
                  if (DEBUG) {
                    String msg = "Seek complete @ " + seekPositionMillis;
                  }
                  if (seekListener != null) {
                    seekListener.onSeekComplete(SurfaceVideoPlayer.this);
                  }

                  // continue, but without seeking
                  playPositionMillis = seekPositionMillis;
                  // Reopens input so that decoding can go on from the seek position.
                  inputDone = false;
                }
              }
            }
            
            if (doRender) {
              // The position reported to callers is taken from this frame before it is released.
              currentPositionUs = (long) (info.presentationTimeUs / speedFactor);
            }
            decoder.releaseOutputBuffer(outputBufIndex, doRender);

            if (doRender) {
              // The first rendered frame moves the thread out of STATE_INIT, so onReady fires with
              // that frame on screen.
              if (state == STATE_INIT) {
                setState(STATE_PAUSE);
                if (playbackListener != null) {
                  playbackListener.onReady(SurfaceVideoPlayer.this);
                }

                // A seek posted before the first frame only stored seekPositionUs, so it is
                // carried out here. Resetting the signal discards the ACTION_SEEK that seek
                // posted, so the seek is not applied twice.
                if (seekPositionUs > 0) {
                  // initial seek
                  if (DEBUG) {
                    String msg = "Starting initial seek to " + seekPositionUs + " us";
                  }
                  // The target is on the playback timeline, so it is scaled back to file time.
                  // Example: 3,000,000 us at speed 2.0 seeks the file to 6,000,000 us.
                  extractor.seekTo((long) (seekPositionUs * speedFactor),
                      MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                  setState(STATE_SEEK);
                  actionSignal.reset();
                }
                playPositionMillis = 0;
              } else if (state == STATE_PLAY) {
                // Only a pending pause is acted on here; consume empties the slot whatever it
                // held.
                int actionSignal = SurfaceVideoPlayer.this.actionSignal.consume();
                if (actionSignal == ACTION_PAUSE) {
                  setState(STATE_PAUSE);
                  // Records where playback stopped so that play can resume from there.
                  playPositionMillis = positionInPlayMs;
                }
              }

              // Also reached right after onReady and after a completed seek; the thread blocks
              // here with the last frame on screen until a command arrives.
              if (state == STATE_PAUSE) {
                int actionCommand = actionSignal.await();
                switch (actionCommand) {

                case ACTION_PLAY:
                  setState(STATE_PLAY);
                  // Shifts the play origin so that elapsed time continues from the paused
                  // position. Example: paused at 2000 ms with the clock at 10000 gives 8000, so a
                  // frame due at 2040 ms waits until the clock reads 10040.
                  playTimeStamp = clock.getCurrentTimeMillis() - playPositionMillis;

                  break;
                case ACTION_SEEK:
                  if (DEBUG) {
                    String msg = "Action command:seek " + seekPositionUs + " us";
                  }
                  extractor.seekTo((long) (seekPositionUs * speedFactor),
                      MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                  setState(STATE_SEEK);
                  // Drops samples and frames queued before the seek so decoding restarts from the
                  // new extractor position.
                  decoder.flush();
                  break;
                case ACTION_STOP:
                  stopRequested = true;
                  break;
                default:
                  if (DEBUG) {
                    String msg = "Unknown pause action received: " + actionCommand;
                  }
                }
              }
            }
          }
        }
      }
    }

    private static final int STATE_INIT = 0; //decoder just set up. nothing much done
    private static final int STATE_PAUSE = 1; // the preview is paused
    private static final int STATE_PLAY = 2; // play requested. Keep up with the play time
    private static final int STATE_SEEK = 3; // seek requested

    /**
     * Command codes carried by ActionSignal; they must stay non-zero, since 0 marks an empty slot.
     */
    private static final int ACTION_PLAY = 1;
    private static final int ACTION_STOP = 2;
    private static final int ACTION_SEEK = 3;
    private static final int ACTION_PAUSE = 4;

    /**
     * Only sets the flag; a thread blocked in await also needs the ACTION_STOP that stop posts.
     */
    private void cancel() {
      stopRequested = true;
    }

    /**
     * Runs on a caller thread and clamps the target to durationUs, so 10 s requested on a 5 s
     * playback timeline becomes 5 s. Outside STATE_INIT the state is forced to pause, so a playing
     * decoder waits in await at its next frame and takes ACTION_SEEK there. In STATE_INIT, the
     * first rendered frame carries out the stored target instead.
     */
    private void seek(long positionUs) {
      if (state != STATE_INIT && state != STATE_PAUSE && state != STATE_SEEK) {
        Logger2.warn(TAG, "Seek ignored. state=" + state);
      }

      seekPositionUs = Math.min(positionUs, getDurationUs());
      if (state != STATE_INIT) {
        setState(STATE_PAUSE);
      }
      actionSignal.post(ACTION_SEEK);
    }

    private void setState(int newState) {
      if (DEBUG) {
        String msg = "Change state " + this.state + " -> " + newState;
      }
      this.state = newState;
    }

    /**
     * Runs after a decode pass ends. It pauses and waits for a command: stop ends runDecoding's
     * loop, and seek repositions the extractor and returns so the next pass starts in STATE_SEEK.
     * Play and pause are taken from the slot and ignored.
     */
    private void handleEndOfStream() {
      if (stopRequested) {
        return;
      }
      
      setState(STATE_PAUSE);

      boolean waitingForInput = true;
      while (waitingForInput) {
        int actionCommand = actionSignal.await();
        switch (actionCommand) {

        case ACTION_STOP:
          stopRequested = true;
          waitingForInput = false;
          break;

        case ACTION_SEEK:
          if (DEBUG) {
            String msg = "EOS Action command:seek " + seekPositionUs + " us";
          }
          setState(STATE_SEEK);
          extractor.seekTo((long) (seekPositionUs * speedFactor),
              MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
          waitingForInput = false;
          break;
        }
      }
    }

    @Override
    public void run() {
      // Negative values are more favourable than the default priority of 0.
      android.os.Process.setThreadPriority(-3);
      setState(STATE_INIT);
      try {
        runDecoding();
      } catch (IOException e) {
        Logger2.error(TAG, "Failed to read video frames. Probably decoder problems.", e);
        // The listener is called on the decoder thread.
        if (playbackListener != null) {
          playbackListener.onError(e);
        }
      }
      finished = true;
    }
  }

  /**
   * The clock drives all frame timing, so the injected clock controls pacing and the one-second
   * end-of-stream limit.
   */
  public SurfaceVideoPlayer(Clock clock){
    this.clock = clock;
    if(DEBUG){
      TAG = "SurfaceVideoPlayer-" + Integer.toHexString(this.toString().hashCode());
    }
  }
  
  private void checkPrepared() {
    if (!prepared) {
      throw new IllegalArgumentException("Not prepared");
    }
  }

  /**
   * Stops, resets and releases the codec in separate try blocks, so one failing step does not skip
   * the others; null is ignored.
   */
  private void releaseCodec(MediaCodec codec) {
    if (codec == null) {
      return;
    }

    try {
      codec.stop();
    } catch (Exception e) {
      String msg = "Exception while stopping. File path: " + dataSourcePath;
    }

    try {
      codec.reset();
    } catch (Exception e) {
      String msg = "Exception while releasing. File path: " + dataSourcePath;
    }

    try {
      codec.release();
      if (DEBUG) {
        String msg = "Released decoder for file path: " + dataSourcePath;
      }
    } catch (Exception e) {
      String msg = "Exception while releasing. File path: " + dataSourcePath;
    }

  }

  private void seekToMicros(long positionUs) {
    if (DEBUG) {
      String msg = "Request seek to " + positionUs + " us";
    }

    checkPrepared();
    decoderThread.seek(positionUs);
  }

  /**
   * Returns the first track whose MIME type starts with video/, or -1 when there is none.
   */
  private int selectVideoTrack(MediaExtractor extractor) {
    int numTracks = extractor.getTrackCount();
    for (int i = 0; i < numTracks; i++) {
      MediaFormat format = extractor.getTrackFormat(i);
      String mime = format.getString(MediaFormat.KEY_MIME);
      if (mime.startsWith("video/")) {
        if (DEBUG) {
          String msg = "Extractor selected track " + i + " (" + mime + "): " + format;
        }
        return i;
      }
    }
    return -1;
  }

  /**
   * Sets a source for the video
   * @throws FileNotFoundException
   */
  public void setDataSource(String path) throws FileNotFoundException {
    // Only checks that the file exists and is readable; the file is opened later, in prepare.
    if (path == null) {
      throw new IllegalArgumentException("Path is null");
    }

    File file = new File(path);
    if (!file.exists()) {
      throw new FileNotFoundException(path);
    }

    if (!file.canRead()) {
      throw new FileNotFoundException("Unable to read " + path);
    }

    this.dataSourcePath = path;
  }

  void setPlaybackListener(PlaybackListener playbackListener) {
    this.playbackListener = playbackListener;
  }

  void setSeekListener(SeekListener seekListener) {
    this.seekListener = seekListener;
  }
  
  /***
   * Must be called before {@link #prepare()}
   * @param s
   */
  void setSpeedFactor(float s) {
    // The speed is fixed into durationUs and the decoder's timing when prepare runs.
    if (prepared) {
      throw new IllegalStateException("Already prepared. Call Change speed factor only before calling prepare");
    }
    this.speedFactor = s;
  }

  public void setSurface(Surface surface) {
    this.outputSurface = surface;
  }

  /**
   * Asynchronously play the video. Call pause to pause the video.
   */
  public synchronized void play() {
    checkPrepared();
    // Only posts the command; the decoder thread acts on it the next time it waits in await.
    actionSignal.post(DecoderThread.ACTION_PLAY);
  }

  /**
   * Stops the decoder. Must call {@link #prepare()} to resume.
   */
  public synchronized void stop() {
    // The thread is not joined. It sees the flag or ACTION_STOP and releases its resources on its
    // own.
    if (decoderThread != null) {
      decoderThread.cancel();
      actionSignal.post(DecoderThread.ACTION_STOP);
      decoderThread = null;
    }
    // Lets prepare be called again.
    prepared = false;
  }

  public long getDurationUs() {
    return durationUs;
  }

  public long getCurrentPositionUs() {
    return currentPositionUs;
  }

  /**
   * @return the angle the video will be rotated automatically, assuming it is not manually
   * rotated by some other means<br>
   * Call after prepare.
   *
   */
  public int getRotation() {
    checkPrepared();
    return rotation;
  }

  /**
   * @return True if video was rotated, but rotation information is missing (it was burnt into the
   * video itself). This information is available only after calling {@link #prepare()}
   */
  public boolean isRotatedNaturally() {
    return rotatedNaturally;
  }

  public boolean isFinished() {
    return finished;
  }

  /**
   * Pauses the video (does not stop it)
   */
  public synchronized void pause() {
    checkPrepared();
    // While playing, this is acted on at the next rendered frame.
    actionSignal.post(DecoderThread.ACTION_PAUSE);
  }

  /**
   * Prepare the video to be rendered.
   *
   * @throws IOException
   */
  public void prepare() throws IOException {
    if (prepared) {
      throw new IllegalStateException("Already prepared");
    }

    if (dataSourcePath == null) {
      throw new IllegalStateException("Did not call setDataSource");
    }

    try {
      // Set before the work so that a failure below can reset it in the catch block.
      prepared = true;
      extractor = new MediaExtractor();
      extractor.setDataSource(dataSourcePath);

      videoTrackIndex = selectVideoTrack(extractor);
      if (videoTrackIndex < 0) {
        throw new RuntimeException("No video track found in " + dataSourcePath);
      }
      extractor.selectTrack(videoTrackIndex);

      MediaFormat format = extractor.getTrackFormat(videoTrackIndex);

      videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
      videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
      // Scaled to the playback timeline. Example: a 10,000,000 us track at speed 2.0 gives
      // 5,000,000 us.
      durationUs = (long)(format.getLong(MediaFormat.KEY_DURATION) / speedFactor);

      // Rotation comes from the track format key when present. Otherwise it comes from
      // VideoInfoCache, which reads it with MediaMetadataRetriever and caches it. A quarter turn
      // found only that way marks the video as rotatedNaturally.
      if (format.containsKey("rotation-degrees")) {
        rotation = format.getInteger("rotation-degrees");
      } else {
        rotation = VideoInfoCache.getInstance().getRotation(dataSourcePath);
        if (rotation == 90 || rotation == 270 ||
            rotation == -90 || rotation == -270) {
          rotatedNaturally = true;
          ReporterHolder.getReporter().report(new IllegalStateException("Naturally rotated video without orientation header"));
        }

      }

      // For quarter turns the width and height are swapped to match the displayed orientation; 180
      // leaves them unchanged.
      if (rotation == 90 || rotation == 270 ||
          rotation == -90 || rotation == -270) {
        // width and height are swapped due to rotation
        int temp = videoWidth;
        videoWidth = videoHeight;
        videoHeight = temp;
      }

      if (DEBUG) {
        String movie = "File=" + dataSourcePath + " speed=" + speedFactor;

        movie = "Movie duration=" + durationUs + " size=" + videoWidth + "x" + videoHeight +
                " rotate:" + rotation;
      }

      // Started last, once the extractor, track index and speed-scaled duration it relies on are
      // set.
      decoderThread = new DecoderThread();
      decoderThread.start();
    } catch (Exception e) {
      // Resetting prepared and releasing the extractor allows prepare to be tried again.
      prepared = false;
      if (extractor != null) {
        extractor.release();
        extractor = null;
      }
      ReporterHolder.getReporter().report(e);
      throw new IOException(e);
    }
  }

  public void seekToMillis(int positionMillis) {
    // 1000L keeps the multiplication in long, so large millisecond values do not overflow int.
    seekToMicros(positionMillis * 1000L);
  }

}
