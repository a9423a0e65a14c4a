package com.ixneren.common.android.undo;

import com.ixneren.common.android.media.model.DrawingStroke;

import java.util.ArrayList;
import java.util.List;

/**
 * An image step that also records the strokes drawn to reach it.
 */
public class DrawImageState extends ImageState {
  private final List<DrawingStroke> strokes = new ArrayList<DrawingStroke>();

  public DrawImageState(ImageState base) {
    super(base.getBitmapId());
  }

  public void addStroke(DrawingStroke stroke) {
    strokes.add(stroke);
  }
}
