package com.ixneren.testing;

import android.os.SystemClock;
import android.view.MotionEvent;

/** Touch events as fingers make them. */
public final class Touches {
  private Touches() {
  }

  /** An event of the gesture that began at downTime: one finger per point {x, y}, ids 0, 1, ... */
  public static MotionEvent event(long downTime, int action, float[]... points) {
    MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
    for (int i = 0; i < points.length; i++) {
      props[i] = new MotionEvent.PointerProperties();
      props[i].id = i;
      props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = points[i][0];
      coords[i].y = points[i][1];
      coords[i].pressure = 1;
      coords[i].size = 1;
    }
    return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, points.length, props, coords,
        0, 0, 1, 1, 0, 0, 0, 0);
  }

  /** Two fingers around (x, y), distance apart, on a line turned by degrees from the horizontal. */
  public static float[][] pair(float x, float y, float distance, double degrees) {
    float dx = (float) Math.cos(Math.toRadians(degrees)) * distance / 2;
    float dy = (float) Math.sin(Math.toRadians(degrees)) * distance / 2;
    return new float[][] {{x - dx, y - dy}, {x + dx, y + dy}};
  }
}
