/*
 * Shows a scrolling row of evenly weighted text tabs with a white underline that slides to the
 * active one. setOptions rebuilds the tabs and clamps the active index. A tap or setActiveTab
 * records the old tab's edges and the time, recolours the tabs and scrolls the new one toward the
 * centre. onDraw then moves the underline from those edges to the active tab's, redrawing each
 * frame for SLIDE_MILLIS.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A row of text tabs with an indicator line under the active one, which slides to a newly
 * selected tab. Tapping a tab makes it active and tells the listener.
 */
public class SlidingTabBar extends HorizontalScrollView {

  public interface OnTabSelectedListener {
    void onTabSelected(SlidingTabBar tabBar, int position);
  }

  /**
   * Slide length: once this much time has passed since slideStart, onDraw stops interpolating and
   * stops requesting frames.
   */
  private static final long SLIDE_MILLIS = 200;

  private final LinearLayout strip;
  private final Paint indicatorPaint = new Paint();
  private final int indicatorHeight;
  private OnTabSelectedListener listener;
  private int activeTab;
  /** Where the indicator slides from, and when it started. */
  private float slideFromLeft;
  private float slideFromRight;
  /**
   * Zero until the first change, so early onDraw calls see t far above 1 and draw the indicator
   * straight under the active tab.
   */
  private long slideStart;

  public SlidingTabBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    setHorizontalScrollBarEnabled(false);
    setFillViewport(true);
    strip = new LinearLayout(context);
    strip.setOrientation(LinearLayout.HORIZONTAL);
    addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    indicatorPaint.setColor(Color.WHITE);
    indicatorHeight = (int) DensityUtils.dpToPx(context, 3);
    setWillNotDraw(false);
  }

  public void setOptions(List<String> names) {
    strip.removeAllViews();
    int padding = (int) DensityUtils.dpToPx(getContext(), 16);
    for (int i = 0; i < names.size(); i++) {
      final int position = i;
      TextView tab = new TextView(getContext());
      tab.setText(names.get(i));
      tab.setGravity(Gravity.CENTER);
      tab.setPadding(padding, 0, padding, 0);
      tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
      tab.setAllCaps(true);
      tab.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // Runs before the listener, so the listener already sees the new getActiveTab; a tap on
          // the tab that is already active still reaches the listener.
          setActiveTab(position);
          if (listener != null) {
            listener.onTabSelected(SlidingTabBar.this, position);
          }
        }
      });
      // Zero width with weight 1 splits the strip's width evenly among the tabs.
      strip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }
    // Keeps the old index inside the new list: with 3 names, an index of 5 becomes 2.
    activeTab = Math.min(activeTab, Math.max(0, names.size() - 1));
    updateTabColors();
  }

  public int getActiveTab() {
    return activeTab;
  }

  public void setActiveTab(int position) {
    if (position < 0 || position >= strip.getChildCount()) {
      return;
    }
    // Only a real change restarts the slide, and the start edges come from the tab being left,
    // before activeTab moves.
    if (position != activeTab) {
      View from = strip.getChildAt(activeTab);
      slideFromLeft = from.getLeft();
      slideFromRight = from.getRight();
      slideStart = System.currentTimeMillis();
      activeTab = position;
    }
    updateTabColors();
    View tab = strip.getChildAt(position);
    // Centres the tab: a 100 px tab at left 300 in a 400 px view scrolls to 300 - 150 = 150; the
    // max keeps the first tabs from asking for a negative scroll.
    smoothScrollTo(Math.max(0, tab.getLeft() - (getWidth() - tab.getWidth()) / 2), 0);
    invalidate();
  }

  public void setOnTabSelectedListener(OnTabSelectedListener listener) {
    this.listener = listener;
  }

  private void updateTabColors() {
    for (int i = 0; i < strip.getChildCount(); i++) {
      ((TextView) strip.getChildAt(i)).setTextColor(i == activeTab ? Color.WHITE : 0xB3FFFFFF);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (strip.getChildCount() == 0) {
      return;
    }
    View tab = strip.getChildAt(activeTab);
    float left = tab.getLeft();
    float right = tab.getRight();
    float t = (System.currentTimeMillis() - slideStart) / (float) SLIDE_MILLIS;
    if (t < 1) {
      // Going from left 0 toward left 200, at t = 0.5 this gives 100.
      left = slideFromLeft + (left - slideFromLeft) * t;
      right = slideFromRight + (right - slideFromRight) * t;
      postInvalidateOnAnimation();
    }
    canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
  }
}
