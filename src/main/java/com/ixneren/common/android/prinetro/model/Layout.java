package com.ixneren.common.android.prinetro.model;

import java.util.Arrays;
import java.util.List;

/**
 * A collage layout: its id, its family (rect, circle, star...) and its holes.
 */
public class Layout {
  private final String id;
  private final List<Hole> holes;

  /**
   * @param version  the layout format version.
   * @param straight whether the holes have straight edges only.
   */
  public Layout(String id, String family, int version, boolean straight, Hole[] holes) {
    this.id = id;
    this.holes = Arrays.asList(holes);
  }

  public String getId() {
    return id;
  }

  public List<Hole> getHoles() {
    return holes;
  }
}
