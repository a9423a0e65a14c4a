package com.ixneren.common.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Vertical layout whose first child is a header (a toolbar with tabs, say) that slides up out of
 * view while the content below is scrolled (nested scrolling, as lists do), down to the height of
 * the view given to setMinimalHeaderHeight, and comes back when the content is pulled down at its
 * top. A disabled layout keeps the header whole.
 */
public class ShrinkingHeaderLayout extends LinearLayout {
  private View minimalView;
  private int offset;

  public ShrinkingHeaderLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(VERTICAL);
  }

  /** The header never gets shorter than this view (which it should contain at its bottom). */
  public void setMinimalHeaderHeight(View view) {
    minimalView = view;
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    if (!enabled) {
      setOffset(0);
    }
  }

  private int getMaxShrink() {
    if (getChildCount() < 2) {
      return 0;
    }
    int minimal = minimalView != null && minimalView.getVisibility() != GONE ? minimalView.getHeight() : 0;
    return Math.max(0, getChildAt(0).getHeight() - minimal);
  }

  private void setOffset(int value) {
    if (value == offset || getChildCount() == 0) {
      return;
    }
    offset = value;
    ((LayoutParams) getChildAt(0).getLayoutParams()).topMargin = value;
    requestLayout();
  }

  @Override
  public boolean onStartNestedScroll(View child, View target, int axes) {
    return isEnabled() && (axes & SCROLL_AXIS_VERTICAL) != 0;
  }

  @Override
  public void onNestedScrollAccepted(View child, View target, int axes) {
  }

  @Override
  public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
    if (dy > 0) {
      int newOffset = Math.max(offset - dy, -getMaxShrink());
      consumed[1] = offset - newOffset;
      setOffset(newOffset);
    }
  }

  @Override
  public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
    if (dyUnconsumed < 0) {
      setOffset(Math.min(0, offset - dyUnconsumed));
    }
  }
}
