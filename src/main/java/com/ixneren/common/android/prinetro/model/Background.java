package com.ixneren.common.android.prinetro.model;

/**
 * The background of a collage: a colour or the name of a shape style, and a pattern (texture)
 * name.
 */
public class Background {
  private final int color;
  private final String patternId;

  public Background(int color, String patternId) {
    this.color = color;
    this.patternId = patternId;
  }

  /**
   * @param shapeName the shape style whose background colour is used.
   */
  public Background(String shapeName, String patternId) {
    this(0, patternId);
  }

  public int getColor() {
    return color;
  }

  public String getPatternId() {
    return patternId;
  }
}
