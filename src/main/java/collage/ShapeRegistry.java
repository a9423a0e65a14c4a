package collage;

import android.graphics.Path;
import android.graphics.RectF;

import collagestyle.CollageStyle;
import collagestyle.Shape;

import java.util.ArrayList;
import java.util.List;

/**
 * The hole styles that subclasses register in their static initializers; the first is the
 * default.
 */
public class ShapeRegistry implements StyleProvider {
  private static final List<Shape> shapes = new ArrayList<>();

  /**
   * @param version the style format version.
   * @param size    the size of a hole in a 512 cell.
   */
  protected static Shape addShape(String name, int version, float size) {
    Shape shape = new Shape(name, size);
    shapes.add(shape);
    return shape;
  }

  /**
   * A unit square with corners rounded by the given part of its side.
   */
  protected static Path roundedRectPath(float cornerFactor) {
    Path path = new Path();
    path.addRoundRect(new RectF(0, 0, 1, 1), cornerFactor, cornerFactor, Path.Direction.CW);
    return path;
  }

  protected static Path createRoundCorners(float cornerFactor) {
    return roundedRectPath(cornerFactor);
  }

  /**
   * Null for an unknown name.
   */
  public Shape getShape(String name) {
    for (Shape shape : shapes) {
      if (shape.getName().equals(name)) {
        return shape;
      }
    }
    return null;
  }

  @Override
  public CollageStyle getDefaultStyle() {
    return shapes.get(0);
  }
}
