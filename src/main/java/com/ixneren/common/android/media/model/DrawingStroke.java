package com.ixneren.common.android.media.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One stroke drawn on an image: the brush as it was, the layer opacity, and the points as x, y
 * pairs relative to the image size. Both are copied, as the caller reuses them.
 */
public class DrawingStroke {
  private final DrawingBrush brush;
  private final List<Float> points;
  private int layerAlpha;

  public DrawingStroke(DrawingBrush brush, List<Float> points) {
    this(brush, 255, points);
  }

  public DrawingStroke(DrawingBrush brush, int layerAlpha, List<Float> points) {
    this.brush = brush.copy();
    this.layerAlpha = layerAlpha;
    this.points = new ArrayList<>(points);
  }

  public void setLayerAlpha(int layerAlpha) {
    this.layerAlpha = layerAlpha;
  }
}
