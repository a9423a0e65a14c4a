/*
 * Feeds synthetic touch events to the horizontal icon list and two gesture helpers, and traces
 * what they report. Events are built by Touches.event at the current uptime, one float pair per
 * pointer. Pointer down and up actions carry their pointer index in the action bits. The icon list
 * is laid out at a fixed size so that touch coordinates map to known icons.
 */
package com.ixneren.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ixneren.testing.Touches;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The horizontal icon list's taps and selection, and the gesture helpers fed with touch events.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsAndGesturesTest {
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  private static MotionEvent event(int action, float[]... points) {
    // Each varargs array is one pointer's x and y, in pointer index order.
    return Touches.event(SystemClock.uptimeMillis(), action, points);
  }

  private static int pointerAction(int action, int index) {
    // Packs the pointer index into the action. For example, ACTION_POINTER_DOWN (5) with index 1
    // gives 5 | (1 << 8) = 261.
    return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
  }

  @Test
  public void iconListReportsTappedIconsAndKeepsTheSelection() {
    HorizontalIconListView list = new HorizontalIconListView(activity, null);
    list.setIcons(new int[] {android.R.drawable.ic_menu_add, android.R.drawable.ic_menu_edit,
        android.R.drawable.ic_menu_delete, android.R.drawable.ic_menu_share});
    // With a 400 by 100 layout the four square icons are 100 px wide each, so x 150 hits index 1
    // and x 250 hits index 2.
    list.layout(0, 0, 400, 100);
    List<Integer> clicks = new ArrayList<>();
    list.setOnIconClickListener(clicks::add);

    // Square items, 100 px each: x 250 is the third icon.
    list.onTouchEvent(event(MotionEvent.ACTION_DOWN, new float[] {250, 50}));
    list.onTouchEvent(event(MotionEvent.ACTION_UP, new float[] {250, 50}));
    assertEquals(Arrays.asList(2), clicks);
    // A disabled icon is not reported.
    list.setIconChecked(1, false);
    list.onTouchEvent(event(MotionEvent.ACTION_DOWN, new float[] {150, 50}));
    list.onTouchEvent(event(MotionEvent.ACTION_UP, new float[] {150, 50}));
    assertEquals(Arrays.asList(2), clicks);

    // With nothing selected, getSelectedIndices returns a single -1.
    assertEquals(Arrays.asList(-1), list.getSelectedIndices());
    list.setSelectedIndex(1);
    list.toggleSelection(3);
    // setSelectedIndex selects 1; toggling 3 adds it, which makes [1, 3].
    assertEquals(Arrays.asList(1, 3), list.getSelectedIndices());
    list.toggleSelection(1);
    // Toggling 1 off leaves 3 as the only selection.
    assertEquals(3, list.getSelectedIconIndex());
    list.setIconSelected(3, false);
    // Deselecting the last selected icon brings back the empty [-1] form.
    assertEquals(Arrays.asList(-1), list.getSelectedIndices());
  }

  @Test
  public void rotationScaleDetectorMeasuresPanPinchAndTwist() {
    List<String> ends = new ArrayList<>();
    // Holds translation X, scale, rotation and snapped rotation from the latest onGesture call.
    float[] last = new float[4];
    RotationScaleGestureDetector detector = new RotationScaleGestureDetector(activity,
        new RotationScaleGestureDetector.OnGestureListener() {
          @Override
          public void onGesture(RotationScaleGestureDetector s) {
            last[0] = s.getTranslationX();
            last[1] = s.getScale();
            last[2] = s.getRotation();
            last[3] = s.getSnappedRotation();
          }

          @Override
          public void onGestureEnd(RotationScaleGestureDetector s) {
            ends.add("end");
          }
        });

    // One finger: the move past the slop starts the pan, later moves translate.
    detector.onTouchEvent(event(MotionEvent.ACTION_DOWN, new float[] {10, 10}));
    // A 50 px move passes the slop and starts the pan; the next move to x 80 adds 20, which is
    // what translation X reads.
    detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, new float[] {60, 10}));
    detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, new float[] {80, 10}));
    assertEquals(20f, last[0], 0.01f);
    assertTrue(detector.isTransformed());
    detector.onTouchEvent(event(MotionEvent.ACTION_UP, new float[] {80, 10}));
    // Lifting the finger resets the transformed state.
    assertFalse(detector.isTransformed());

    // Two fingers: spreading them scales, turning them rotates, from the first changed frame.
    float[] a = {100, 100};
    detector.onTouchEvent(event(MotionEvent.ACTION_DOWN, a));
    // The second finger starts 100 px from the first.
    detector.onTouchEvent(event(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), a, new float[] {200, 100}));
    detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, a, new float[] {300, 100}));
    // The first move, to 200 px apart, is the baseline; 300 px apart gives a scale of 300 / 200 =
    // 1.5.
    detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, a, new float[] {400, 100}));
    assertEquals(1.5f, last[1], 0.001f);
    assertEquals(0f, last[2], 0.001f);
    // The second finger at (100, 400) is still 300 px from the first but straight below it, so
    // scale stays 1.5 and rotation becomes 90 degrees.
    detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, a, new float[] {100, 400}));
    assertEquals(1.5f, last[1], 0.001f);
    assertEquals(90f, last[2], 0.001f);
    assertEquals(90f, last[3], 0.001f);
    detector.onTouchEvent(event(pointerAction(MotionEvent.ACTION_POINTER_UP, 1), a, new float[] {100, 400}));
    // Lifting the second finger resets scale to 1 and rotation to 0.
    assertEquals(1f, detector.getScale(), 0f);
    assertEquals(0f, detector.getRotation(), 0f);
  }

  @Test
  public void pointerTrackerReportsLiftsAndLongPressesOnce() throws Exception {
    List<String> calls = new ArrayList<>();
    PointerTracker tracker = new PointerTracker(new PointerTracker.PointerListener() {
      @Override
      public void onPointerChanged(int id, float sx, float sy, float x, float y, int hold) {
        // A hold of at least 600 ms is marked long.
        calls.add("changed " + id + " " + (int) sx + "," + (int) sy + "->" + (int) x + "," + (int) y + (hold >= 600 ? " long" : ""));
      }

      @Override
      public void onPointerDown(int id, float x, float y) {
        calls.add("down " + id + " " + (int) x + "," + (int) y);
      }
    });
    float[] a = {5, 5};
    tracker.onTouchEvent(event(MotionEvent.ACTION_DOWN, a));
    tracker.onTouchEvent(event(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), a, new float[] {40, 40}));
    // Lifting pointer 1 reports its start and end points, and no long mark because it was held
    // only briefly.
    tracker.onTouchEvent(event(pointerAction(MotionEvent.ACTION_POINTER_UP, 1), a, new float[] {50, 60}));
    // Sleeping 650 ms pushes pointer 0's hold past the 600 ms mark.
    Thread.sleep(650);
    tracker.onTouchEvent(event(MotionEvent.ACTION_MOVE, new float[] {6, 6}));
    tracker.onTouchEvent(event(MotionEvent.ACTION_UP, new float[] {7, 7}));
    assertEquals(Arrays.asList("down 0 5,5", "down 1 40,40", "changed 1 40,40->50,60",
        "changed 0 5,5->6,6 long"), calls);
  }
}
