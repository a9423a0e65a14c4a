/*
 * All state lives in the inner SeekBar: setMax, setProgress and getProgress pass straight through,
 * and every change reaches the listener through the one inner callback, which may rewrite the
 * progress before relaying it.
 */
package com.ixneren.photosuite.editor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

/**
 * The seek bar of the editor's tool bars. It wraps a SeekBar, so that its listener gets this view,
 * and can stick to the middle value when the thumb comes near it.
 */
public class ToolSeekBar extends FrameLayout {

  public interface SeekBarChangeListener {
    void onProgressChanged(ToolSeekBar seekBar, int progress, boolean fromUser);

    void onStartTrackingTouch(ToolSeekBar seekBar);

    void onStopTrackingTouch(ToolSeekBar seekBar);
  }

  private final SeekBar seekBar;
  private SeekBarChangeListener listener;
  private boolean stickyCenter;
  /**
   * True only while the callback moves the thumb itself, so any nested onProgressChanged that move
   * causes is swallowed and the listener hears one event.
   */
  private boolean snapping;

  public ToolSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    seekBar = new SeekBar(context);
    addView(seekBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER_VERTICAL));
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if (snapping) {
          return;
        }
        // Integer halves and percents: max 100 gives centre 50 and a window of 3, so progress 47
        // to 53 lands on 50; with max below 34 the window is 0 and nothing snaps.
        int center = bar.getMax() / 2;
        // Within 3% of the middle the thumb snaps to it, reported once as the user's value.
        if (fromUser && stickyCenter && progress != center
            && Math.abs(progress - center) <= bar.getMax() * 3 / 100) {
          snapping = true;
          bar.setProgress(center);
          snapping = false;
          progress = center;
        }
        // Changes made before a listener is set are not reported later.
        if (listener != null) {
          listener.onProgressChanged(ToolSeekBar.this, progress, fromUser);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar bar) {
        if (listener != null) {
          listener.onStartTrackingTouch(ToolSeekBar.this);
        }
      }

      @Override
      public void onStopTrackingTouch(SeekBar bar) {
        if (listener != null) {
          listener.onStopTrackingTouch(ToolSeekBar.this);
        }
      }
    });
  }

  public void setOnSeekBarChangeListener(SeekBarChangeListener listener) {
    this.listener = listener;
  }

  public void setMax(int max) {
    seekBar.setMax(max);
  }

  public void setProgress(int progress) {
    // Set from code, progress arrives with fromUser false, so it never snaps and reaches the
    // listener unchanged.
    seekBar.setProgress(progress);
  }

  public int getProgress() {
    return seekBar.getProgress();
  }

  public void setStickyCenter(boolean stickyCenter) {
    // Applies from the next user change; the current progress is not moved.
    this.stickyCenter = stickyCenter;
  }
}
