package com.ixneren.common.android.media.model;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * A rectangle of interest in an image, such as a face, in pixels or, after toRelative, as
 * fractions of the image size; extras is a JSON object of scores ("lep", "rep", "sp") or null.
 */
public class ImageAreaOfInterest2 {
  private float left;
  private float top;
  private float right;
  private float bottom;
  private String extras;

  public ImageAreaOfInterest2(float left, float top, float right, float bottom, String extras) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
    this.extras = extras;
  }

  public String getExtras() {
    return extras;
  }

  public RectF toRectF() {
    return new RectF(left, top, right, bottom);
  }

  /**
   * The areas with their coordinates divided by the image width and height.
   */
  public static List<ImageAreaOfInterest2> toRelative(List areas, int width, int height) {
    List<ImageAreaOfInterest2> result = new ArrayList<>(areas.size());
    for (Object o : areas) {
      ImageAreaOfInterest2 a = (ImageAreaOfInterest2) o;
      result.add(new ImageAreaOfInterest2(a.left / width, a.top / height, a.right / width,
          a.bottom / height, a.extras));
    }
    return result;
  }

  @Override
  public String toString() {
    return "[" + left + ", " + top + ", " + right + ", " + bottom + "]" + (extras != null ? extras : "");
  }
}
