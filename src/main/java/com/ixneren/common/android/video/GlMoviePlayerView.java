/*
 * A FrameLayout that holds a VideoGlView inside a container frame, with a VideoSeekBar along the
 * bottom and a centered row of play and share buttons. The constructor builds this tree once.
 * After that the view listens to the GL view's render, ready and state callbacks and to seek bar
 * changes, and keeps the bar progress, the row's visibility and the keep-screen-on flag in step
 * with playback. Outside listeners get start, stop, end, error, seek, button and touch events. The
 * container is sized from the aspect ratio and scale type, and its bottom margins can shift so
 * controls stay above a covered area.
 */
package com.ixneren.common.android.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixneren.common.android.DensityUtils;

import animation.MotionInterpolator;
import geometry.Interpolation;

@TargetApi(18)
public class GlMoviePlayerView extends FrameLayout implements VideoSeekBar.SeekListener, VideoGlView.RenderListener, VideoGlView.ReadyListener, VideoGlView.PlayerStateListener {
    /**
     * Shared by every player and used by the slide animations in
     * setVisibleBottomForActionControls.
     */
    public static final Interpolator interpolator = new MotionInterpolator();

    private FrameLayout movieContainer;
    private VideoGlView movieView;
    private VideoSeekBar seekBar;
    private LinearLayout controlsLayout;
    private PlayShareIconView playButton;
    private PlayShareIconView shareButton;

    private MovieStateListener movieStateListener;
    /**
     * When true, the paused controls appear after playback ends, becomes ready or reports a state
     * change.
     */
    private boolean showControlsOnEnd = true;
    private PlayEndListener playEndListener;
    private PlayErrorListener playErrorListener;
    private PlayerActionListener playerActionListener;
    private SeekListener seekListener;

    /**
     * When true, a touch down toggles between playing and paused.
     */
    private boolean pauseOnTouch = true;
    private int movieGravity = Gravity.CENTER;
    private MovieScaleType scaleType = MovieScaleType.FIT_CENTER;

    /**
     * Width over height; updateMovieLayout divides the view width by it for FIT_CENTER. The
     * default of 1 gives a square frame until a ratio is set.
     */
    private float movieAspectRatio = 1f;

    /**
     * FIT_CENTER fits the whole frame inside the view at the movie ratio; CENTER_CROP sizes the
     * container to the full view.
     */
    public enum MovieScaleType {
        FIT_CENTER, CENTER_CROP
    }

    /**
     * How much to show a timeline the GUI
     */
    public enum TimeLineMode {
        /**
         * Don't show timeline
         */
        NONE,

        /**
         * Show a thin line
         */
        THIN_LINE,

        /**
         * Show the slider only when playback is paused
         */
        SLIDER_ON_PAUSE
    }

    public interface SeekListener {
        /**
         * Seek position has been changed
         */
        void onSeek();
    }

    public interface MovieStateListener {

        /**
         * Playback started.
         */
        void onMovieStarted(GlMoviePlayerView moviePlayer);

        /**
         * Playback stopped.
         */
        void onMovieStopped(GlMoviePlayerView moviePlayer);
    }

    public interface PlayErrorListener {
        /**
         * An error occurred during movie playback
         */
        void onPlayError();
    }

    public interface PlayEndListener {
        /**
         * Movie play back ended
         */
    	void onPlayEnded();
    }

    public interface PlayerActionListener {
        /**
         * The share button has been pressed
         */
        void onShareClicked(GlMoviePlayerView moviePlayer);

        /**
         * The play button has been pressed
         */
        void onPlayClicked(GlMoviePlayerView moviePlayer);

        /**
         * The video has been touched
         */
        void onTouched(GlMoviePlayerView moviePlayer);
    }

    public GlMoviePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Builds the child tree and wires all listeners. It can run only once: a second call throws
     * because movieContainer is already set. The GL view is added first, then the seek bar and the
     * controls, so the later children draw above the video.
     */
    void createInnerViews() {
        if (movieContainer != null) {
            throw new IllegalStateException("Inner views already created");
        }
        Context context = getContext();
        movieContainer = new FrameLayout(context);
        LayoutParams flParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The container starts with the current gravity; setMovieGravity changes it later.
        flParams.gravity = movieGravity;
        addView(movieContainer, flParams);

        // We'll set the size of the view after we'll know the aspect ratio.
        movieView = new VideoGlView(context);
        LayoutParams movieViewParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        movieContainer.addView(movieView, movieViewParams);
        movieView.setRenderListener(this);
        movieView.setReadyListener(this);
        movieView.setStateListener(this);

        seekBar = new VideoSeekBar(getContext());
        // The bar starts in the playing state; setStartInPlayMode can switch it to paused.
        seekBar.setMovieState(VideoSeekBar.PlaybackState.PLAYING);
        LayoutParams seekBarLayoutParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) DensityUtils.dpToPx(context, 48));
        seekBarLayoutParams.gravity = Gravity.BOTTOM;
        movieContainer.addView(seekBar, seekBarLayoutParams);
        seekBar.setOnSeekBarChangeListener(this);

        controlsLayout = new LinearLayout(getContext());
        // Hidden at first; showPausedControls reveals the row.
        controlsLayout.setVisibility(GONE);
        controlsLayout.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams controlLayoutParams = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, (int) DensityUtils.dpToPx(context, 96));
        controlLayoutParams.gravity = Gravity.CENTER;
        movieContainer.addView(controlsLayout, controlLayoutParams);

        playButton = new PlayShareIconView(context, PlayShareIconView.IconType.PLAY);
        controlsLayout.addView(playButton);
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onPlayButtonClicked();
            }
        });

        shareButton = new PlayShareIconView(context, PlayShareIconView.IconType.SHARE);
        controlsLayout.addView(shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onShareButtonClicked();
            }
        });
    }

  /**
   * True when at least one button is enabled. The row is made visible only while this holds.
   */
  private boolean areControlsVisible() {
        return (playButton.getVisibility() == VISIBLE || shareButton.getVisibility() == VISIBLE);
    }

    public int getCurrentTime() {
      return movieView.getCurrentFrame();
    }

    /**
     * Returns the GL view's getSpeed value, the same value onRender copies into the seek bar.
     */
    public float getCurrentTimeFactor() {
      return movieView.getSpeed();
    }

    /**
     * @return The frame bottom position in the window
     */
    public int getFrameBottomInWindow() {
      int[] pos = new int[2];
      movieView.getLocationInWindow(pos);
      // Slot 1 of the window location is the top edge, so adding the height gives the bottom edge
      // in window pixels.
      return pos[1] + movieView.getHeight();
    }

    public int getFrameWidth() {
      return movieView.getWidth();
    }

    /**
     * Reads the bar position, which onRender keeps in sync with the GL view while not loading.
     */
    public float getProgress() {
      return seekBar.getProgress();
    }

    private void initViews(Context context) {
        createInnerViews();
    }

    boolean isMoviePaused() {
      return movieView.isPaused();
    }

    boolean isMovieLoading() {
      return movieView.isLoading();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Each size change lays out the container again for the new bounds.
        if (movieContainer != null) {
            updateMovieLayout();
        }
    }

    private void onPlayButtonClicked() {
        if (playerActionListener != null) {
            playerActionListener.onPlayClicked(this);
        }
    }

    /**
     * At the end of playback when nothing is loading, the movie pauses, the controls appear if
     * enabled and the screen may sleep. While loading, only the row is hidden, and only when end
     * controls are off.
     */
    protected void onMovieCompleted() {
    	if (movieView.isLoading() == false) {
    	    movieView.pause();
    		if (isMoviePaused() && showControlsOnEnd) {
    			showPausedControls();
    		}
    		stopKeepingScreenOn();
    	} else {
    		if (!showControlsOnEnd) {
    			controlsLayout.setVisibility(View.GONE);
    		}
    	}
    }

  @Override
  public void onReady() {
    if (showControlsOnEnd) {
      showPausedControls();
    }
    stopKeepingScreenOn();
    if (playEndListener != null) {
      playEndListener.onPlayEnded();
    }
  }

  @Override
  public void onSeekStop() {
    // After a drag ends, the row returns only if the movie is paused and a button is enabled;
    // otherwise it stays invisible.
    if (isMoviePaused() && areControlsVisible()) {
      controlsLayout.setVisibility(VISIBLE);
    }
  }

  @Override
  public void onStateChanged() {
    if (showControlsOnEnd) {
      showPausedControls();
    }
    stopKeepingScreenOn();
    if (playErrorListener != null) {
      playErrorListener.onPlayError();
    }
  }

  @Override
  public void onSeekStart() {
    // INVISIBLE rather than GONE, so the row keeps its layout space while the user drags.
    controlsLayout.setVisibility(INVISIBLE);
  }

  @Override
  public void onRender() {
    // Each rendered frame moves the bar to the GL view's getSpeed value, but not while loading.
    if (movieView.isLoading() == false) {
      seekBar.setProgress(movieView.getSpeed());
    }
  }

  @Override
    public void onProgressChanged(float progress) {
        // A user drag feeds the bar position into setSpeed, then tells the seek listener.
        movieView.setSpeed(progress);
        if (seekListener != null) {
            seekListener.onSeek();
        }
    }

    private void onShareButtonClicked() {
        if (playerActionListener != null) {
            playerActionListener.onShareClicked(this);
        }
    }

    /**
     * Binds a timeline and resets the bar to 0. Controls appear at once only with a non-null
     * timeline, an enabled button and no delay; otherwise the row is made invisible.
     */
    void setMovieSource(VideoTimeline timeline, boolean delayShowControls) {
      movieView.setPlaybackListener(timeline);
      seekBar.setProgress(0);
        if (timeline != null && areControlsVisible() && !delayShowControls) {
            showPausedControls();
        } else {
            controlsLayout.setVisibility(INVISIBLE);
        }
    }

    /**
     * Acts only when not loading and paused, so repeated calls during playback do nothing. If the
     * row was showing it fades out over 200 ms, and the start listener is called last.
     */
    public void play() {
      if (!movieView.isLoading() && movieView.isPaused()) {
        seekBar.setMovieState(VideoSeekBar.PlaybackState.PLAYING);
        movieView.play();
        setKeepScreenOn(true);
        if (areControlsVisible() && controlsLayout.getVisibility() == VISIBLE) {
          Animation fadeOut = new AlphaAnimation(1, 0);
          fadeOut.setDuration(200);
          controlsLayout.startAnimation(fadeOut);
          controlsLayout.setVisibility(INVISIBLE);
        }
        if (movieStateListener != null) {
          movieStateListener.onMovieStarted(this);
        }
      }
    }

  protected boolean isMoviePlaying() {
    // Playing means neither paused nor loading.
    return !movieView.isPaused() && movieView.isLoading()  == false;
  }

  protected boolean isMovieAtEnd() {
    return movieView.isFinished();
  }

  private FrameLayout.LayoutParams getMovieFrameLayoutParams() {
        // The cast holds because the container was added to this FrameLayout with FrameLayout
        // params.
        return (FrameLayout.LayoutParams) movieContainer.getLayoutParams();
    }

    public void setMovieAspectRatio(float targetAspectRatio) {
        // An unchanged ratio returns early. A new one clears both bottom margins set by
        // setVisibleBottomForActionControls before the container is laid out again.
        if (targetAspectRatio == movieAspectRatio) {
            return;
        }
        movieAspectRatio = targetAspectRatio;
        if (movieView != null) {
            ((FrameLayout.LayoutParams) seekBar.getLayoutParams()).bottomMargin = 0;
            ((FrameLayout.LayoutParams) controlsLayout.getLayoutParams()).bottomMargin = 0;
            updateMovieLayout();
        }
    }

    public void setMovieGravity(int movieGravity) {
        this.movieGravity = movieGravity;
        // Stored either way; applied at once and relaid out when the container exists.
        if (movieContainer != null) {
            getMovieFrameLayoutParams().gravity = movieGravity;
            movieContainer.requestLayout();
        }
    }

    public void setMovieScaleType(MovieScaleType scaleType) {
        // As with the ratio, an unchanged type does no layout work.
        if (scaleType == this.scaleType) {
            return;
        }
        this.scaleType = scaleType;
        if (movieView != null) {
            updateMovieLayout();
        }
    }

    /**
     * Register a callback to receive the movie started and stopped events.
     *
     * @param movieStateListener The callback that will run
     */
    protected void setOnMovieStateChangeListener(MovieStateListener movieStateListener) {
        this.movieStateListener = movieStateListener;
    }

    protected void setOnPlayEndListener(PlayEndListener playEndListener) {
    	this.playEndListener = playEndListener;
    }

    protected void setOnPlayErrorListener(PlayErrorListener playErrorListener) {
        this.playErrorListener = playErrorListener;
    }

    protected void setOnPlayerActionListener(PlayerActionListener playerActionListener) {
        this.playerActionListener = playerActionListener;
    }

    public void setOnSeekListener(SeekListener seekListener) {
        this.seekListener = seekListener;
    }

    public void setPauseOnTouch(boolean pauseOnTouch) {
        this.pauseOnTouch = pauseOnTouch;
    }

    public void setShowControlsOnMovieEnd(boolean showControlsOnEnd) {
    	this.showControlsOnEnd = showControlsOnEnd;
    }

    /**
     * Show the play button
     *
     * @param show true to display the play button, false to hide it
     */
    public void setShowPlayButton(boolean show) {
        // The row is shown only if a button is still enabled and the movie is paused.
        playButton.setVisibility(show ? VISIBLE : GONE);
        // Update controls layout visibility
        controlsLayout.setVisibility((isMoviePaused() && areControlsVisible()) ? VISIBLE : INVISIBLE);
    }

    /**
     * Show the share button
     *
     * @param show true to display the share button, false to hide it
     */
    public void setShowShareButton(boolean show) {
        shareButton.setVisibility(show ? VISIBLE : GONE);
        // Update controls layout visibility
        controlsLayout.setVisibility((isMoviePaused() && areControlsVisible()) ? VISIBLE : INVISIBLE);
    }

    /**
     * Show the time line
     *
     * @param mode the time line display mode
     */
    public void setShowTimeLine(TimeLineMode mode) {
        // THIN_LINE and SLIDER_ON_PAUSE both show the bar; only SLIDER_ON_PAUSE turns on the
        // slider-on-pause flag.
        if (mode == TimeLineMode.NONE) {
            seekBar.setVisibility(INVISIBLE);
        } else {
            seekBar.setVisibility(VISIBLE);
            seekBar.setShowSliderOnPause(mode == TimeLineMode.SLIDER_ON_PAUSE);
        }
    }

    public void setStartInPlayMode(boolean playMode) {
        if (playMode) {
            // Only sets the bar's state; playback itself is not started or paused here.
            seekBar.setMovieState(VideoSeekBar.PlaybackState.PLAYING);
        } else {
            seekBar.setMovieState(VideoSeekBar.PlaybackState.PAUSED);
        }
    }


    /**
     * Change the bottom margin of the seek bar and the controls to enable more space in the bottom
     *
     * @param bottom the visible bottom in window coordinates, or -1 to remove the margins
     */
    public void setVisibleBottomForActionControls(int bottom) {
      	if ((getWidth() == 0) || (getVisibility() != VISIBLE)) {
      		// Delay layout change until view is created and visible
      		return;
      	}

        final FrameLayout.LayoutParams seekBarParams = (FrameLayout.LayoutParams) seekBar.getLayoutParams();
        final FrameLayout.LayoutParams controlsParams = (FrameLayout.LayoutParams) controlsLayout.getLayoutParams();

        // The starting margins are captured so every animation frame adds a fraction of the delta
        // to the same base.
        final int startSeekBarPadding = seekBarParams.bottomMargin;
        final int startControlsPadding = controlsParams.bottomMargin;

        int seekPadding;
        int controlsPadding;

        if (bottom == -1) {
        	// Remove bottom padding
        	seekPadding = 0;
        	controlsPadding = 0;
        } else {
        	int[] loc = new int[2];

        	movieContainer.getLocationInWindow(loc);

        	// The part of the movie container that lies below the visible bottom
        	seekPadding = loc[1] + movieContainer.getHeight() - bottom;
        	// Example: container top at 200, height 900 and bottom 1000 give seekPadding 100 and
        	// controlsPadding 50.
        	controlsPadding = seekPadding / 2;
      	}

        // Margins are clamped to the room left in the container: the bar can rise at most to the
        // top, and the row at most half the free height. For example, a 900 px container with a
        // 144 px bar allows a seek margin of 0..756.
        int clampedSeekPadding = Interpolation.clampInt(seekPadding, 0, movieContainer.getHeight() - seekBar.getHeight());
        int clampedControlsPadding = Interpolation.clampInt(controlsPadding, 0, (movieContainer.getHeight() - controlsLayout.getHeight()) / 2);

        // Delta from the current margin; zero means no layout change and no animation.
        final int seekDelta = clampedSeekPadding - seekBarParams.bottomMargin;
        final int controlsDelta = clampedControlsPadding - controlsParams.bottomMargin;

      	if (seekDelta != 0) {
      		if (seekBar.getVisibility() == VISIBLE) {
                // Visible parts slide over 250 ms with the shared interpolator, and the margin is
                // rewritten on each animation frame. Hidden parts jump straight to the target.
                Animation slideUp = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        // At interpolated time 1, start plus delta equals the clamped target.
                        seekBarParams.bottomMargin = startSeekBarPadding + (int)(seekDelta * interpolatedTime);
                        seekBar.setLayoutParams(seekBarParams);
                    }
                };
                slideUp.setDuration(250);
                slideUp.setInterpolator(interpolator);
                seekBar.startAnimation(slideUp);
            } else {
                // Directly set the values without animation
                seekBarParams.bottomMargin = startSeekBarPadding + seekDelta;
                seekBar.setLayoutParams(seekBarParams);
            }
      	}

        if (controlsDelta != 0) {
            if (controlsLayout.getVisibility() == VISIBLE) {
                Animation slideUp = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        controlsParams.bottomMargin = startControlsPadding + (int)(controlsDelta * interpolatedTime);
                        controlsLayout.setLayoutParams(controlsParams);
                    }
                };
                slideUp.setDuration(250);
                slideUp.setInterpolator(interpolator);
                controlsLayout.startAnimation(slideUp);
            } else {
                // Directly set the values without animation
                controlsParams.bottomMargin = startControlsPadding + controlsDelta;
                controlsLayout.setLayoutParams(controlsParams);
            }
        }
        // With bottom == -1 the content height of the movie view is not changed.
        int height = movieView.getHeight();
        if (bottom != -1) {
          // Limit the rendered height to the visible part of the movie view
          int[] position = new int[2];
          movieView.getLocationInWindow(position);
          // Example: view top at 300, view height 900 and bottom 1000 give a content height of
          // 700.
          height = Math.min(height, bottom - position[1]);
          movieView.setContentHeight(height);
        }
    }

  protected void rewind() {
    movieView.reset();
  }

    /**
     * Forwards the lifecycle onPause and onResume calls to the GL view. These are separate from
     * the pause() call used by togglePlayback.
     */
    protected void pauseMovie() {
        movieView.onPause();
    }

    protected void resumeMovie() {
      movieView.onResume();
    }

    protected void togglePlayback() {
      // Touches and toggles are ignored while loading. Otherwise a paused movie plays as from the
      // play button, and a playing one pauses and the paused controls are shown.
      if (movieView.isLoading()) {
        return;
      }
      if (movieView.isPaused()) {
        // onPlayButtonClicked only notifies the action listener, so resuming is up to that
        // listener. Nothing happens when no listener is set.
        onPlayButtonClicked();
        return;
      }
      movieView.pause();
      showPausedControls();
      stopKeepingScreenOn();
    }

    /**
     * A programmatic seek sets the GL view and the bar together. Unlike onProgressChanged, it does
     * not notify the seek listener.
     */
    protected void seekTo(float progress) {
      movieView.setSpeed(progress);
      seekBar.setProgress(progress);
    }

    private void showPausedControls() {
      // The fade-in runs only when a button is enabled; the bar switches to the paused state
      // either way.
      if (areControlsVisible()) {
        controlsLayout.setVisibility(VISIBLE);

        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(200);
        controlsLayout.startAnimation(fadeIn);
      }
      seekBar.setMovieState(VideoSeekBar.PlaybackState.PAUSED);
    }

    /**
     * The end, ready, state-change and toggle-pause paths all come through here, so the state
     * listener hears each stop.
     */
    private void stopKeepingScreenOn() {
    	setKeepScreenOn(false);

    	if (movieStateListener != null) {
	    	movieStateListener.onMovieStopped(this);
	    }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN acts, so one tap toggles once. The event is still passed on to
        // FrameLayout's handler.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (pauseOnTouch) {
                togglePlayback();
            }
            if (playerActionListener != null) {
                playerActionListener.onTouched(this);
            }
        }
        return super.onTouchEvent(event);
    }

    private void updateMovieLayout() {
        // Does nothing until the view has a size. For FIT_CENTER, the full width is used when the
        // resulting height fits, and the full height otherwise. Example: 1080x1920 at ratio 16/9
        // gives 1080x607; 1920x1080 at 4/3 computes a 1440 height, which does not fit, so the
        // result is 1440x1080.
        int width = getWidth();
        int height = getHeight();
        if ((width == 0) || (height == 0)) {
            return;
        }

        FrameLayout.LayoutParams params = getMovieFrameLayoutParams();
        if (scaleType == MovieScaleType.CENTER_CROP) {
            params.width = width;
            params.height = height;
        } else {
            float aspectRatio = movieAspectRatio;
            int windowWidth = width;
            int windowHeight = height;
            int calculatedHeight = (int) (windowWidth / aspectRatio);
            if (windowHeight >= calculatedHeight) {
                params.width = windowWidth;
                params.height = calculatedHeight;
            } else {
                params.height = windowHeight;
                params.width = (int) (windowHeight * aspectRatio);
            }
        }

        // The layout request is posted to the current thread's looper instead of being called
        // inline, since this method also runs from onSizeChanged during a layout pass.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                movieContainer.requestLayout();
            }
        });
        // The row height is half the container height, capped at 96 dp; for example, a 150 px tall
        // frame gives a 75 px row.
        int controlSize = Math.min(params.height/2, (int) DensityUtils.dpToPx(getContext(), 96));
        FrameLayout.LayoutParams controlParams =
                (FrameLayout.LayoutParams) controlsLayout.getLayoutParams();
        controlParams.height = controlSize;
    }
}
