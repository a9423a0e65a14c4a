package com.ixneren.common.android.media.model;

/**
 * A drawing brush: its type (0 round, 1 chalk band, 2 eraser, 3 image stamp), radius, colour and
 * softness (blur style and blur size relative to the radius).
 */
public class DrawingBrush {
  private final int type;
  private float radius;
  private int color = 0xFF000000;
  private final int blurStyle;
  private final float blurSize;

  public DrawingBrush(int type, float radius) {
    this(type, radius, 0, 0f);
  }

  public DrawingBrush(int type, float radius, int blurStyle, float blurSize) {
    this.type = type;
    this.radius = radius;
    this.blurStyle = blurStyle;
    this.blurSize = blurSize;
  }

  /** A copy with the current radius and colour. */
  DrawingBrush copy() {
    DrawingBrush copy = new DrawingBrush(type, radius, blurStyle, blurSize);
    copy.color = color;
    return copy;
  }

  public int getType() {
    return type;
  }

  public float getRadius() {
    return radius;
  }

  public void setRadius(float radius) {
    this.radius = radius;
  }

  public int getColor() {
    return color;
  }

  public void setColor(int color) {
    this.color = color;
  }

  /** 1 for an inner blur, anything else for a normal one. */
  public int getBlurStyle() {
    return blurStyle;
  }

  public float getBlurSize() {
    return blurSize;
  }
}
