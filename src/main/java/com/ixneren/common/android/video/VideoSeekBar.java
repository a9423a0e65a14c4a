/*
 * Draws a seek track along the bottom of the view and, while paused, lets the user drag a round
 * thumb to set a progress from 0 to 1. updateState records the playing or paused state and when it
 * changed. When showSliderOnPause is set, onDraw uses that time to fade the thumb in on pause and
 * out on play, redrawing until the animation ends. Touches are ignored while playing, and a drag
 * reports onSeekStart, progress changes and onSeekStop to the SeekListener.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.ThemeUtils;

import geometry.FloatMath;
import geometry.Interpolation;

public class VideoSeekBar extends View {
  public interface SeekListener {

    public void onProgressChanged(float progress);

    public void onSeekStart();

    public void onSeekStop();
  }

  // animation times for slider show/hide
  private static final int SLIDER_HIDE_DURATION = 200;
  private static final int SLIDER_SHOW_DURATION = 160;
  private boolean showSliderOnPause;
  private int thumbWidth;
  private float thumbRadius;
  private float innerRadius;
  private float trackHeightPlaying;
  private float trackHeightPaused;
  private int accentColor;
  private Paint paint;
  /**
   * Kept within 0..1; applyProgress snaps values within 0.005 of either end to that end.
   */
  private float progress; // 0..1
  /**
   * Gap between the thumb's left edge and the finger, held during a drag so the thumb does not
   * jump under the finger.
   */
  private float dragOffset;
  private boolean dragging;
  private SeekListener seekListener;
  private PlaybackState movieState =PlaybackState.PAUSED;
  /**
   * Zero means no animation is pending, so onDraw treats the change as already finished.
   */
  private long stateChangeTime =0;

  public VideoSeekBar(Context context) {
    super(context);
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    progress = 0f;
    dragging = false;
    loadDimensions(context);
  }

  private void loadDimensions(Context context) {
    thumbWidth = (int) DensityUtils.dpToPixels(context, 48);
    thumbRadius = DensityUtils.dpToPixels(context, 18);
    innerRadius = DensityUtils.dpToPixels(context, 6);
    trackHeightPlaying = DensityUtils.dpToPixels(context, 3);
    trackHeightPaused = DensityUtils.dpToPixels(context, 6);

    accentColor = ThemeUtils.getAccentColor(context);
  }

  private void applyProgress(float newProgress, boolean informListener) {
    progress = Interpolation.clamp(newProgress, 0f, 1f);
    // Snapping lets a drag land exactly on the ends: 0.997 becomes 1 and 0.003 becomes 0.
    if (progress >= 0.995) {
      progress = 1;
    } else if (progress <= 0.005f) {
      progress = 0;
    }
    invalidate();
    if (informListener && seekListener != null) {
      seekListener.onProgressChanged(progress);
    }
  }

  public void updateState(PlaybackState state, boolean animate) {
    if (movieState == state) {
      return;
    }
    movieState = state;
    // A view with zero width has not been laid out yet, so the change takes effect at once with no
    // animation.
    if (animate && getWidth() > 0) {
      stateChangeTime = System.currentTimeMillis();
    } else {
      stateChangeTime = 0;
    }
    invalidate();
  }

  public float getProgress() {
    return progress;
  }

  @Override
  protected void onDraw(Canvas c) {
    super.onDraw(c);

    float showSlider = 0;
    long t = System.currentTimeMillis();
    if (showSliderOnPause) {
      if (movieState == PlaybackState.PAUSED) {
        // showSlider rises from 0 to 1 over 160 ms after pausing, reaching 0.5 at 80 ms;
        // invalidate keeps frames coming until it completes.
        int dt = stateChangeTime == 0 ? SLIDER_SHOW_DURATION : (int) (t - stateChangeTime);
        if (dt < SLIDER_SHOW_DURATION) {
          showSlider = Interpolation.remap(0, SLIDER_SHOW_DURATION, dt, 0f, 1f);
          invalidate();
        } else {
          showSlider = 1f;
        }
      } else if (movieState == PlaybackState.PLAYING) {
        int dt = stateChangeTime == 0 ? SLIDER_HIDE_DURATION : (int) (t - stateChangeTime);
        if (dt < SLIDER_HIDE_DURATION) {
          showSlider = Interpolation.remap(0, SLIDER_HIDE_DURATION, dt, 1f, 0f);
          invalidate();
        } else {
          showSlider = 0f;
        }
      }
    }
    // When showSlider is 0, the margins are 0, the track spans the full width, and it uses the
    // thinner playing height at the very bottom. Any nonzero showSlider switches to the paused
    // height and moves the track up toward the thumb's centre line.
    float scaledThumbWidth = thumbWidth * showSlider;
    float marginLeftRight = scaledThumbWidth * 0.5f;
    float sliderMaxTravel = getWidth() - scaledThumbWidth;
    float sliderLeft = progress * sliderMaxTravel;
    float sliderHeight = scaledThumbWidth == 0 ? trackHeightPlaying : trackHeightPaused;
    float sliderStart = getHeight() - sliderHeight * 0.5f;
    float sliderEnd = getHeight() - (thumbWidth * 0.5f);
    float sliderY = Interpolation.remap(0, 1, showSlider, sliderStart, sliderEnd);

    float top = sliderY - sliderHeight * 0.5f;
    paint.setColor(0xd0808080);
    paint.setStyle(Paint.Style.FILL);
    c.drawRect(
        marginLeftRight,
        top,
        getWidth() - marginLeftRight,
        top + sliderHeight,
        paint);

    // The accent-coloured part covers the played portion, from the left margin to the thumb
    // centre.
    paint.setColor(accentColor);
    c.drawRect(
        marginLeftRight,
        top,
        (sliderLeft + marginLeftRight),
        top + sliderHeight,
        paint);

    // The outer circle is the accent colour at half alpha, or three quarters while dragging. The
    // inner circle is fully opaque.
    if (showSlider > 0f) {
      int alpha = 128;
      if (dragging) {
        alpha = 192;
      }
      paint.setAlpha(alpha);
      c.drawCircle(
          sliderLeft + marginLeftRight,
          sliderY,
          thumbRadius * showSlider,
          paint);

      paint.setAlpha(255);
      c.drawCircle(
          sliderLeft + marginLeftRight,
          sliderY,
          innerRadius * showSlider,
          paint);
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (movieState == PlaybackState.PLAYING) {
      // Returning false while playing leaves the touch for other views.
      return false;
    }
    int action = event.getActionMasked();
    float x = event.getX();
    // Uses the full thumb width, matching the paused layout where showSlider is 1.
    float sliderMaxTravel = getWidth() - thumbWidth;
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        float sliderLeftX = Interpolation.remap(0, 1, progress, 0, sliderMaxTravel);
        if (seekListener != null) {
          seekListener.onSeekStart();
        }
        // A press on the thumb keeps the grab point. A press elsewhere jumps so that the thumb
        // centre sits under the finger: on a 448 px bar with a 48 px thumb, x 224 gives progress
        // 0.5.
        if (x >= sliderLeftX && x <= sliderLeftX + thumbWidth) {
          dragOffset = x - sliderLeftX;
        } else {
          dragOffset = thumbWidth / 2;
          applyProgress(
              Interpolation.remap(thumbWidth / 2, getWidth() - (thumbWidth / 2), x, 0, 1), true);
        }
        dragging = true;
        invalidate();
        break;
      case MotionEvent.ACTION_MOVE:
        if (dragging) {
          float newProgress = Interpolation.remap(0, sliderMaxTravel, x - dragOffset, 0, 1);
          // Moves of less than 0.04 in progress are not applied, so the listener gets fewer
          // updates; results of exactly 0 or 1 are applied regardless.
          if ((newProgress != progress)
              && (FloatMath.abs(newProgress - progress) >= 0.04f
                  || newProgress == 0f
                  || newProgress == 1f)) {
            applyProgress(newProgress, true);
          }
          invalidate();
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // onSeekStop fires only for a gesture whose ACTION_DOWN started a drag here.
        if (dragging) {
          dragging = false;
          invalidate();
          if (seekListener != null) {
            seekListener.onSeekStop();
          }
        }
        break;
    }
    return true;
  }

  public void setAccentColor(int color) {
    accentColor = color;
    invalidate();
  }

  public void setMovieState(VideoSeekBar.PlaybackState movieState) {
    // Always asks for animation; updateState still ignores a repeat of the current state.
    updateState(movieState, true);
  }

  public void setOnSeekBarChangeListener(SeekListener listener) {
    seekListener = listener;
  }

  public void setProgress(float newProgress) {
    applyProgress(newProgress, false);
  }

  public void setShowSliderOnPause(boolean isOn) {
    showSliderOnPause = isOn;
  }

  enum PlaybackState {
    PAUSED,
    PLAYING
  }
}
