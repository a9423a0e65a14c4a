package com.ixneren.photosuite.editor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TextView;

/**
 * A tab of a tool bar: an icon over a label. Clicks do not toggle it; the tool sets the checked
 * state. Tabs that are not checked can be shown dimmed.
 */
public class ToolbarTabButton extends TextView implements Checkable {
  private static final int[] CHECKED_STATE = {android.R.attr.state_checked};

  private boolean checked;
  private boolean dimmedWhenNotChecked;
  private boolean dimmed;

  public ToolbarTabButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void setChecked(boolean checked) {
    if (this.checked != checked) {
      this.checked = checked;
      refreshDrawableState();
      updateAlpha();
    }
  }

  @Override
  public boolean isChecked() {
    return checked;
  }

  @Override
  public void toggle() {
    setChecked(!checked);
  }

  public void setDimmedWhenNotChecked(boolean dimmedWhenNotChecked) {
    this.dimmedWhenNotChecked = dimmedWhenNotChecked;
    updateAlpha();
  }

  public void setDimmed(boolean dimmed) {
    this.dimmed = dimmed;
    updateAlpha();
  }

  private boolean isDimmed() {
    return dimmed || (dimmedWhenNotChecked && !checked);
  }

  private void updateAlpha() {
    setAlpha(isDimmed() ? 0.4f : 1f);
  }

  @Override
  protected int[] onCreateDrawableState(int extraSpace) {
    int[] state = super.onCreateDrawableState(extraSpace + 1);
    if (checked) {
      mergeDrawableStates(state, CHECKED_STATE);
    }
    return state;
  }
}
