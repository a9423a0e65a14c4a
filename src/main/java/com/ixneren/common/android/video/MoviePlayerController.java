package com.ixneren.common.android.video;

import android.os.Handler;
import android.os.Looper;

import app.imaging.TimelinePlayer;

/**
 * Plays a VideoTimeline in a GlMoviePlayerView and its sound with a TimelinePlayer, keeping the
 * two in step, and reports the player's events to its listeners. A play() asked for while the
 * movie is still loading starts once the view is ready. Call on the main thread.
 */
public class MoviePlayerController {

  /**
   * Movie completion and the player's buttons. Every method has an empty default, so a listener
   * overrides only what it needs.
   */
  public interface CompletionListener {
    /** The movie reached its end. */
    default void onPlaybackCompleted(MoviePlayerController controller) {}
    /** The movie reached its end. */
    default void onMovieEnded(MoviePlayerController controller) {}
    /** The movie reached its end. */
    default void onCompleted(MoviePlayerController controller) {}
    /** The movie is loaded and can start. */
    default void onPrepared(MoviePlayerController controller) {}
    /** Playback started. */
    default void onMovieStarted(MoviePlayerController controller) {}
    /** Playback stopped. */
    default void onMoviePaused(MoviePlayerController controller) {}
    /** The play button was pressed; playback restarts. */
    default void onResumed(MoviePlayerController controller) {}
    /** The play button was pressed; playback restarts. */
    default void onReplayClicked(MoviePlayerController controller) {}
    /** The share button was pressed. */
    default void onShareClicked(MoviePlayerController controller) {}
  }

  public interface StateListener {
    /** A timeline was set and is loading. */
    default void onLoadingStarted(MoviePlayerController controller) {}
    /** The timeline is loaded and can start. */
    default void onPlayerReady(MoviePlayerController controller) {}
    default void onPlaybackStarted(MoviePlayerController controller) {}
    /** Playback stopped: paused by the user or the app, ended, or failed. */
    default void onPlaybackPaused(MoviePlayerController controller) {}
    /** Playback stopped: paused by the user or the app, ended, or failed. */
    default void onPlaybackStopped(MoviePlayerController controller) {}
  }

  public interface ErrorListener {
    default void onError(MoviePlayerController controller) {}
    default void onMovieError(MoviePlayerController controller) {}
    default void onPlaybackError(MoviePlayerController controller) {}
  }

  public interface RetryListener {
    /** The movie was touched; a touch pauses it. */
    default void onPlayerTouched(MoviePlayerController controller) {}
  }

  private static final int READY_POLL_MS = 100;

  private final GlMoviePlayerView view;
  private final TimelinePlayer timelinePlayer;
  private final Handler handler = new Handler(Looper.getMainLooper());

  private VideoTimeline timeline;
  private boolean playRequested = false;
  private boolean readyReported = false;

  private CompletionListener completionListener;
  private StateListener stateListener;
  private ErrorListener errorListener;
  private RetryListener retryListener;

  /**
   * Polls the view until the timeline has loaded, reports that once, and starts a requested play.
   */
  private final Runnable readyCheck = new Runnable() {
    @Override
    public void run() {
      handler.removeCallbacks(this);
      if (timeline == null) {
        return;
      }
      if (view.isMovieLoading()) {
        handler.postDelayed(this, READY_POLL_MS);
        return;
      }
      if (!readyReported) {
        readyReported = true;
        if (stateListener != null) {
          stateListener.onPlayerReady(MoviePlayerController.this);
        }
        if (completionListener != null) {
          completionListener.onPrepared(MoviePlayerController.this);
        }
      }
      if (playRequested) {
        startPlayback();
      }
    }
  };

  public MoviePlayerController(GlMoviePlayerView view, TimelinePlayer timelinePlayer) {
    this.view = view;
    this.timelinePlayer = timelinePlayer;

    view.setOnMovieStateChangeListener(new GlMoviePlayerView.MovieStateListener() {
      @Override
      public void onMovieStarted(GlMoviePlayerView moviePlayer) {
        if (stateListener != null) {
          stateListener.onPlaybackStarted(MoviePlayerController.this);
        }
        if (completionListener != null) {
          completionListener.onMovieStarted(MoviePlayerController.this);
        }
      }

      @Override
      public void onMovieStopped(GlMoviePlayerView moviePlayer) {
        MoviePlayerController.this.timelinePlayer.pause();
        if (stateListener != null) {
          stateListener.onPlaybackPaused(MoviePlayerController.this);
          stateListener.onPlaybackStopped(MoviePlayerController.this);
        }
        if (completionListener != null) {
          completionListener.onMoviePaused(MoviePlayerController.this);
        }
      }
    });
    view.setOnPlayEndListener(new GlMoviePlayerView.PlayEndListener() {
      @Override
      public void onPlayEnded() {
        playRequested = false;
        MoviePlayerController.this.timelinePlayer.pause();
        if (completionListener != null) {
          completionListener.onPlaybackCompleted(MoviePlayerController.this);
          completionListener.onMovieEnded(MoviePlayerController.this);
          completionListener.onCompleted(MoviePlayerController.this);
        }
      }
    });
    view.setOnPlayErrorListener(new GlMoviePlayerView.PlayErrorListener() {
      @Override
      public void onPlayError() {
        playRequested = false;
        MoviePlayerController.this.timelinePlayer.pause();
        if (errorListener != null) {
          errorListener.onError(MoviePlayerController.this);
          errorListener.onMovieError(MoviePlayerController.this);
          errorListener.onPlaybackError(MoviePlayerController.this);
        }
      }
    });
    view.setOnPlayerActionListener(new GlMoviePlayerView.PlayerActionListener() {
      @Override
      public void onShareClicked(GlMoviePlayerView moviePlayer) {
        if (completionListener != null) {
          completionListener.onShareClicked(MoviePlayerController.this);
        }
      }

      @Override
      public void onPlayClicked(GlMoviePlayerView moviePlayer) {
        play();
        if (completionListener != null) {
          completionListener.onResumed(MoviePlayerController.this);
          completionListener.onReplayClicked(MoviePlayerController.this);
        }
      }

      @Override
      public void onTouched(GlMoviePlayerView moviePlayer) {
        playRequested = false;
        if (retryListener != null) {
          retryListener.onPlayerTouched(MoviePlayerController.this);
        }
      }
    });
    view.setOnSeekListener(new GlMoviePlayerView.SeekListener() {
      @Override
      public void onSeek() {
        MoviePlayerController.this.timelinePlayer.seekTo(view.getCurrentTime());
      }
    });
  }

  /**
   * Replaces the movie (null clears it). The new movie waits, paused at its start, until play().
   */
  public void setTimeline(VideoTimeline timeline) {
    stop();
    this.timeline = timeline;
    readyReported = false;
    timelinePlayer.load(timeline);
    view.setMovieSource(timeline, false);
    if (timeline != null) {
      timelinePlayer.seekTo(0);
      if (stateListener != null) {
        stateListener.onLoadingStarted(this);
      }
      readyCheck.run();
    }
  }

  public void setMovie(VideoTimeline timeline) {
    setTimeline(timeline);
  }

  /**
   * Starts the movie and its sound, at once if the movie is loaded, else as soon as it is. A movie
   * that has ended starts again from the beginning.
   */
  public void play() {
    if (timeline == null || isPlaying()) {
      return;
    }
    playRequested = true;
    readyCheck.run();
  }

  private void startPlayback() {
    if (view.isMovieAtEnd()) {
      view.rewind();
    }
    view.play();
    if (view.isMoviePlaying()) {
      playRequested = false;
      timelinePlayer.seekTo(view.getCurrentTime());
      timelinePlayer.start();
    } else {
      handler.postDelayed(readyCheck, READY_POLL_MS);
    }
  }

  /**
   * True while the movie plays or a play() waits for it to load.
   */
  public boolean isPlaying() {
    return playRequested || view.isMoviePlaying();
  }

  public void pause() {
    playRequested = false;
    handler.removeCallbacks(readyCheck);
    if (view.isMoviePlaying()) {
      // Pauses the view, shows its paused controls and, through onMovieStopped, the sound.
      view.togglePlayback();
    } else {
      timelinePlayer.pause();
    }
  }

  /**
   * Moves a paused movie and its sound to the given time in ms.
   */
  public void seekTo(int timeMs) {
    if (timeline == null || timeline.getDuration() == 0) {
      return;
    }
    view.seekTo(timeMs / (float) timeline.getDuration());
    timelinePlayer.seekTo(timeMs);
  }

  /**
   * Pauses the movie and stops its sound; the next play() prepares the sound again.
   */
  public void stop() {
    pause();
    timelinePlayer.stop();
  }

  /**
   * Stops playback and moves the movie back to its start.
   */
  public void reset() {
    stop();
    view.rewind();
  }

  public void release() {
    stop();
    timelinePlayer.release();
  }

  /**
   * Ends all work of the controller: pending checks are dropped and the view's GL thread pauses.
   */
  public void shutdown() {
    handler.removeCallbacksAndMessages(null);
    view.pauseMovie();
  }

  /**
   * Follows the activity's onPause: playback pauses and the GL surface is released.
   */
  public void onPause() {
    pause();
    view.pauseMovie();
  }

  /**
   * Follows the activity's onResume. The movie stays paused until play().
   */
  public void onResume() {
    view.resumeMovie();
  }

  public void resume() {
    onResume();
  }

  public void setCompletionListener(CompletionListener completionListener) {
    this.completionListener = completionListener;
  }

  public void setListener(CompletionListener completionListener) {
    setCompletionListener(completionListener);
  }

  public void setStateListener(StateListener stateListener) {
    this.stateListener = stateListener;
  }

  public void setErrorListener(ErrorListener errorListener) {
    this.errorListener = errorListener;
  }

  public void setRetryListener(RetryListener retryListener) {
    this.retryListener = retryListener;
  }
}
