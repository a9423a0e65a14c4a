/*
 * An immutable pair of width and height.
 */
package com.ixneren.common.android;

/**
 * A width and a height.
 */
public class Dimensions {
  private final int width;
  private final int height;

  public Dimensions(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  @Override
  public String toString() {
    // Prints as width x height, for example 1920x1080.
    return width + "x" + height;
  }
}
