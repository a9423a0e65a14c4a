package com.ixneren.common.android;

import android.content.Context;
import android.os.SystemClock;

/**
 * Frame-rate meter: each getFps call counts as one frame and returns the frames per second over
 * the last second.
 */
public class PerformanceMonitor {
  private static final int MAX_FRAMES = 120;
  private final long[] frameTimes = new long[MAX_FRAMES];
  private int count;
  private int next;

  public PerformanceMonitor(Context context) {
  }

  public synchronized float getFps() {
    long now = SystemClock.uptimeMillis();
    frameTimes[next] = now;
    next = (next + 1) % MAX_FRAMES;
    count = Math.min(count + 1, MAX_FRAMES);
    int frames = 0;
    long oldest = now;
    for (int i = 0; i < count; i++) {
      long t = frameTimes[i];
      if (now - t <= 1000) {
        frames++;
        oldest = Math.min(oldest, t);
      }
    }
    long span = now - oldest;
    return span <= 0 ? 0f : (frames - 1) * 1000f / span;
  }
}
