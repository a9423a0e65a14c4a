/*
 * Shows the onboarding overlay on a real activity and checks how it leaves: through its dismiss
 * button, or through a touch on a layout without that button. The overlay is added as the last
 * child of the activity's content view. Removing it needs the main looper to advance, while
 * isShowing changes at once.
 */
package com.ixneren.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixneren.slideshow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The onboarding overlay dims the screen over the activity, plays the gesture demos and goes
 * away on its button, or on a touch once it has been up a moment.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingOverlayTest {
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  /**
   * The overlay is looked up here as the content view's last child after show.
   */
  private final ViewGroup content = activity.findViewById(android.R.id.content);

  @Test
  public void dismissButtonHidesTheOverlayAndReportsFinish() {
    List<Boolean> finished = new ArrayList<>();
    OnboardingOverlay overlay = new OnboardingOverlay(activity);
    overlay.setOnFinishedListener(finished::add);
    overlay.setLayoutRes(R.layout.common_onboard_gestures);
    overlay.show();
    assertTrue(overlay.isShowing());
    int children = content.getChildCount();
    // Taken just after show, the count includes the overlay, so the last child is the overlay
    // view.
    View shown = content.getChildAt(children - 1);

    // The gesture demos draw a frame of their loop.
    shown.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    // Measuring, laying out and drawing to a bitmap runs the demo views' drawing code at a fixed
    // 480 by 800 size.
    shown.layout(0, 0, 480, 800);
    shown.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));

    shown.findViewById(ButtonResourceIds.dismissButton).performClick();
    assertFalse(overlay.isShowing());
    assertEquals(1, finished.size());
    // Dismissing by the button reports true to the finish listener, exactly once.
    assertTrue(finished.get(0));
    ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    // The overlay view is removed only after the main looper has advanced, so the child count
    // drops by one after the 300 ms idle.
    assertEquals(children - 1, content.getChildCount());
  }

  @Test
  public void withoutButtonAnyLaterTouchDismisses() throws Exception {
    OnboardingOverlay overlay = new OnboardingOverlay(activity);
    // This layout has no dismiss button, so only a touch can close the overlay.
    overlay.setLayoutRes(R.layout.grid_group_row);
    overlay.show();
    View shown = content.getChildAt(content.getChildCount() - 1);
    long now = SystemClock.uptimeMillis();
    MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
    shown.dispatchTouchEvent(down);
    // A touch right after show is ignored and the overlay stays.
    assertTrue(overlay.isShowing());
    // Real time is slept because the same event object is sent again after the overlay has been up
    // for 650 ms.
    Thread.sleep(650);
    shown.dispatchTouchEvent(down);
    assertFalse(overlay.isShowing());
  }
}
