package com.ixneren.common.android.media.model;

import android.graphics.RectF;

import com.ixneren.common.android.PathData;

import java.util.List;
import java.util.Locale;

import geometry.Point2;

/**
 * The crop of a slide image: a shape in unit coordinates and where the image sits under it (its
 * centre, scale and rotation relative to the shape).
 */
public class Crop {
  private PathData generalPath;
  private float imageCenterX;
  private float imageCenterY;
  private float imageScale;
  private float imageRotate;

  public Crop(PathData shape, float imageCenterX, float imageCenterY, float imageScale, float imageRotate) {
    this.generalPath = shape;
    this.imageCenterX = imageCenterX;
    this.imageCenterY = imageCenterY;
    this.imageScale = imageScale;
    this.imageRotate = imageRotate;
  }

  /**
   * A polygon shape through the given corners.
   */
  public Crop(List<Point2> corners, float imageCenterX, float imageCenterY, float imageScale, float imageRotate) {
    this(polygon(corners), imageCenterX, imageCenterY, imageScale, imageRotate);
  }

  /**
   * A rectangle shape.
   */
  public Crop(RectF rect, float imageCenterX, float imageCenterY, float imageScale, float imageRotate) {
    this(new PathData().moveTo(rect.left, rect.top).lineTo(rect.right, rect.top)
            .lineTo(rect.right, rect.bottom).lineTo(rect.left, rect.bottom).close(),
        imageCenterX, imageCenterY, imageScale, imageRotate);
  }

  private static PathData polygon(List<Point2> corners) {
    PathData path = new PathData();
    for (int i = 0; i < corners.size(); i++) {
      Point2 p = corners.get(i);
      if (i == 0) {
        path.moveTo(p.x, p.y);
      } else {
        path.lineTo(p.x, p.y);
      }
    }
    return path.close();
  }

  public PathData getGeneralPath() {
    return generalPath;
  }

  public float getImageCenterX() {
    return imageCenterX;
  }

  public float getImageCenterY() {
    return imageCenterY;
  }

  public float getImageScale() {
    return imageScale;
  }

  public float getImageRotate() {
    return imageRotate;
  }

  /**
   * All values, so that two crops with the same text crop the same way (used in cache keys).
   */
  @Override
  public String toString() {
    return String.format(Locale.US, "Crop[%s; %.4f,%.4f x%.4f r%.2f]", generalPath, imageCenterX,
        imageCenterY, imageScale, imageRotate);
  }
}
