package com.ixneren.common.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayDeque;

/**
 * Flood fill on a mutable bitmap: from a start pixel, every connected pixel whose colour is
 * within the tolerance of the target colour (on each of A, R, G and B) gets the new colour.
 */
public class FloodFill {
  private final Bitmap bitmap;
  private final int targetColor;
  private final int newColor;
  private int tolerance;

  public FloodFill(Bitmap bitmap, int targetColor, int newColor) {
    this.bitmap = bitmap;
    this.targetColor = targetColor;
    this.newColor = newColor;
  }

  public void setTolerance(int tolerance) {
    this.tolerance = tolerance;
  }

  private boolean matches(int color) {
    return Math.abs(Color.alpha(color) - Color.alpha(targetColor)) <= tolerance
        && Math.abs(Color.red(color) - Color.red(targetColor)) <= tolerance
        && Math.abs(Color.green(color) - Color.green(targetColor)) <= tolerance
        && Math.abs(Color.blue(color) - Color.blue(targetColor)) <= tolerance;
  }

  /**
   * Fills from (x, y) over the 4-connected matching area; nothing when that pixel does not match.
   */
  public void fill(int x, int y) {
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    if (x < 0 || y < 0 || x >= w || y >= h) {
      return;
    }
    int[] pixels = new int[w * h];
    bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
    boolean[] done = new boolean[w * h];
    ArrayDeque<Integer> queue = new ArrayDeque<>();
    queue.add(y * w + x);
    while (!queue.isEmpty()) {
      int i = queue.poll();
      if (done[i] || !matches(pixels[i])) {
        continue;
      }
      // Fill the run of matching pixels left and right of i, queueing the rows above and below.
      int row = i / w;
      int left = i;
      while (left % w > 0 && !done[left - 1] && matches(pixels[left - 1])) {
        left--;
      }
      int right = i;
      while (right % w < w - 1 && !done[right + 1] && matches(pixels[right + 1])) {
        right++;
      }
      for (int p = left; p <= right; p++) {
        pixels[p] = newColor;
        done[p] = true;
        if (row > 0 && !done[p - w]) {
          queue.add(p - w);
        }
        if (row < h - 1 && !done[p + w]) {
          queue.add(p + w);
        }
      }
    }
    bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
  }
}
