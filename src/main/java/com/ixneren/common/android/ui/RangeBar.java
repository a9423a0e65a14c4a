/*
 * Maps progress linearly onto the pixels between two handle-wide margins and turns touches into
 * progress changes. ACTION_DOWN picks a drag mode and saves the finger x and both values. Each
 * move converts the total travel since then into a delta, which drag applies to the saved values
 * with clamping, so rounding never builds up. Listeners hear a touch start, then each move that
 * actually changes a value (always with fromUser true), then a touch end.
 */
package com.ixneren.common.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.ThemeUtils;

/**
 * A bar that selects a range [from, to] of 0..max with two handles: drag a handle to move that
 * end, or drag between them to move the whole range. The range length stays within the minimum
 * and maximum set; when range change is not allowed, any drag moves the whole range. A marker can
 * show the current playback position.
 */
public class RangeBar extends View {

  public interface OnRangeChangeListener {
    void onFromTouchStart(RangeBar bar);

    void onFromTouchEnd(RangeBar bar);

    void onToTouchStart(RangeBar bar);

    void onToTouchEnd(RangeBar bar);

    void onRangeTouchStart(RangeBar bar);

    void onRangeTouchEnd(RangeBar bar);

    void onFromProgressChanged(RangeBar bar, int progress, boolean fromUser);

    void onToProgressChanged(RangeBar bar, int progress, boolean fromUser);

    void onRangeProgressChanged(RangeBar bar, int progressFrom, int progressTo, boolean fromUser);
  }

  private static final int NONE = 0;
  private static final int FROM = 1;
  private static final int TO = 2;
  private static final int RANGE = 3;

  private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint positionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final float handleWidth;
  /**
   * Kept at least 1 by setRange, since xOf and the move step divide by it.
   */
  private int max = 1;
  private int from;
  private int to = 1;
  private int minRange = 0;
  private int maxRange = Integer.MAX_VALUE;
  private boolean rangeChangeAllowed = true;
  private int currentPosition = -1;
  private OnRangeChangeListener listener;
  private int dragging = NONE;
  private float downX;
  /**
   * Values at ACTION_DOWN; drag offsets from these rather than from the current values.
   */
  private int downFrom;
  private int downTo;

  public RangeBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    handleWidth = DensityUtils.dpToPx(context, 16);
    trackPaint.setColor(0x40000000);
    rangePaint.setColor(ThemeUtils.withAlpha(ThemeUtils.getAccentColor(context), 0x60));
    handlePaint.setColor(ThemeUtils.getAccentColor(context));
    positionPaint.setColor(0xFFFFFFFF);
    positionPaint.setStrokeWidth(DensityUtils.dpToPx(context, 2));
  }

  public void setOnSeekBarChangeListener(OnRangeChangeListener listener) {
    this.listener = listener;
  }

  public void setRangeChangeAllowed(boolean allowed) {
    this.rangeChangeAllowed = allowed;
  }

  /**
   * Only handle drags honour minRange and maxRange; setRange does not apply them, and a
   * whole-range drag keeps the length it had at touch-down.
   */
  public void setMinProgressRange(int minRange) {
    this.minRange = minRange;
  }

  public void setMaxProgressRange(int maxRange) {
    this.maxRange = maxRange;
  }

  /**
   * Sets the scale and the selection, without telling the listener of a user change.
   */
  public void setRange(int max, int from, int to) {
    this.max = Math.max(1, max);
    this.from = clamp(from, 0, this.max);
    // to is clamped to [from, max], so it is never below from; e.g. setRange(0, 5, 3) gives max 1,
    // from 1, to 1.
    this.to = clamp(to, this.from, this.max);
    invalidate();
  }

  public int getProgressFrom() {
    return from;
  }

  public int getProgressTo() {
    return to;
  }

  /**
   * The playback position to mark, or -1 for none.
   */
  public void setCurrentPosition(int position) {
    this.currentPosition = position;
    invalidate();
  }

  private static int clamp(int v, int lo, int hi) {
    return Math.max(lo, Math.min(hi, v));
  }

  private float trackWidth() {
    // At least 1 px, so a view narrower than two handles, or not yet laid out, never divides by
    // zero.
    return Math.max(1, getWidth() - 2 * handleWidth);
  }

  private float xOf(int progress) {
    // E.g. width 232 px with 16 px handles leaves a 200 px track; with max 100, progress 25 sits
    // at 16 + 50 = 66 px.
    return handleWidth + trackWidth() * progress / max;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float top = getPaddingTop();
    float bottom = getHeight() - getPaddingBottom();
    canvas.drawRect(handleWidth, top, getWidth() - handleWidth, bottom, trackPaint);
    float fx = xOf(from);
    float tx = xOf(to);
    canvas.drawRect(fx, top, tx, bottom, rangePaint);
    // The from handle lies left of its x and the to handle right of its x, so both sit outside the
    // selection.
    canvas.drawRect(fx - handleWidth, top, fx, bottom, handlePaint);
    canvas.drawRect(tx, top, tx + handleWidth, bottom, handlePaint);
    if (currentPosition >= 0) {
      float px = xOf(clamp(currentPosition, 0, max));
      canvas.drawLine(px, top, px, bottom, positionPaint);
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    float x = event.getX();
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downX = x;
        downFrom = from;
        downTo = to;
        // A touch strictly inside the selection moves the range; elsewhere the nearer handle wins
        // and a tie goes to FROM, as it always does when from equals to.
        if (!rangeChangeAllowed || (x > xOf(from) && x < xOf(to))) {
          dragging = RANGE;
        } else {
          dragging = Math.abs(x - xOf(from)) <= Math.abs(x - xOf(to)) ? FROM : TO;
        }
        if (listener != null) {
          if (dragging == FROM) {
            listener.onFromTouchStart(this);
          } else if (dragging == TO) {
            listener.onToTouchStart(this);
          } else {
            listener.onRangeTouchStart(this);
          }
        }
        if (getParent() != null) {
          getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
      case MotionEvent.ACTION_MOVE:
        // E.g. a 200 px track, max 100 and 31 px of travel give 15.5, which rounds to 16.
        drag(Math.round((x - downX) / trackWidth() * max));
        return true;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (listener != null) {
          if (dragging == FROM) {
            listener.onFromTouchEnd(this);
          } else if (dragging == TO) {
            listener.onToTouchEnd(this);
          } else if (dragging == RANGE) {
            listener.onRangeTouchEnd(this);
          }
        }
        dragging = NONE;
        return true;
      default:
        return super.onTouchEvent(event);
    }
  }

  private void drag(int delta) {
    int newFrom = from;
    int newTo = to;
    if (dragging == RANGE) {
      int length = downTo - downFrom;
      // The upper bound max - length keeps to within max; e.g. max 100, down at 70..90 and delta
      // +25 give from 80, to 100.
      newFrom = clamp(downFrom + delta, 0, max - length);
      newTo = newFrom + length;
    } else if (dragging == FROM) {
      // From stays between to - maxRange and to - minRange, floored at 0; e.g. to 50, minRange 10
      // and maxRange 30 allow 20..40.
      newFrom = clamp(downFrom + delta, Math.max(0, to - maxRange), Math.max(0, to - minRange));
    } else if (dragging == TO) {
      // The upper bound equals min(max, from + maxRange), written so the default Integer.MAX_VALUE
      // cannot overflow; e.g. from 20, max 100, minRange 10 and maxRange 30 allow 30..50.
      newTo = clamp(downTo + delta, Math.min(max, from + minRange), from + Math.min(max - from, maxRange));
    }
    if (newFrom == from && newTo == to) {
      return;
    }
    from = newFrom;
    to = newTo;
    invalidate();
    if (listener != null) {
      if (dragging == FROM) {
        listener.onFromProgressChanged(this, from, true);
      } else if (dragging == TO) {
        listener.onToProgressChanged(this, to, true);
      } else {
        listener.onRangeProgressChanged(this, from, to, true);
      }
    }
  }
}
