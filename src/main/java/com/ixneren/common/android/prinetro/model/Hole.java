package com.ixneren.common.android.prinetro.model;

import android.graphics.Path;

/**
 * One image area of a collage layout, in the layout's 512 x 512 space.
 */
public class Hole {
  private final Path path;

  private Hole(Path path) {
    this.path = path;
  }

  /**
   * A rectangle given by its centre and half sizes.
   */
  public static Hole newRectCenter(float centerX, float centerY, float halfWidth, float halfHeight) {
    Path path = new Path();
    path.addRect(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight, Path.Direction.CW);
    return new Hole(path);
  }

  /**
   * A polygon given as x, y pairs.
   */
  public static Hole newPath(float... xy) {
    Path path = new Path();
    path.moveTo(xy[0], xy[1]);
    for (int i = 2; i + 1 < xy.length; i += 2) {
      path.lineTo(xy[i], xy[i + 1]);
    }
    path.close();
    return new Hole(path);
  }

  public static Hole newCircle(float centerX, float centerY, float radius) {
    Path path = new Path();
    path.addCircle(centerX, centerY, radius, Path.Direction.CW);
    return new Hole(path);
  }

  /**
   * The outline in the layout's 512 x 512 space.
   */
  public Path getPath() {
    return path;
  }
}
