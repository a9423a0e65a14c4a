package com.ixneren.photosuite.editor.plugin;

import android.graphics.Path;

import geometry.Quadrilateral;

/**
 * The outline of a (possibly rotated) box that the editor draws around a selected item.
 */
public class SelectionRect {
  private final Path path = new Path();

  public SelectionRect(Quadrilateral rect) {
    path.moveTo(rect.getTopLeft().x, rect.getTopLeft().y);
    path.lineTo(rect.getTopRight().x, rect.getTopRight().y);
    path.lineTo(rect.getBottomRight().x, rect.getBottomRight().y);
    path.lineTo(rect.getBottomLeft().x, rect.getBottomLeft().y);
    path.close();
  }

  Path getPath() {
    return path;
  }
}
