package com.ixneren.common.android;

import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import geometry.Point2;

/**
 * A vector shape in unit coordinates (usually within -0.5..0.5): move, line, quadratic and cubic
 * segments, built in code or parsed from SVG path data (absolute M, L, Q, C, Z). Turns into an
 * android.graphics.Path on demand. Scaling changes this shape and returns it, so calls chain.
 */
public class PathData {
  private static final Pattern TOKEN = Pattern.compile("[MLQCZmlqcz]|[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");

  private static final char MOVE = 'M';
  private static final char LINE = 'L';
  private static final char QUAD = 'Q';
  private static final char CUBIC = 'C';
  private static final char CLOSE = 'Z';

  /** Segment types, one per segment. */
  private StringBuilder types = new StringBuilder();
  /** Segment coordinates, x/y pairs, in segment order. */
  private List<float[]> coords = new ArrayList<>();

  public PathData() {
  }

  /**
   * Parses absolute SVG path data. A command letter may be followed by several coordinate
   * groups; after M they are lines, as in SVG.
   */
  public static PathData parse(String svg) {
    PathData data = new PathData();
    Matcher m = TOKEN.matcher(svg);
    List<String> tokens = new ArrayList<>();
    while (m.find()) {
      tokens.add(m.group());
    }
    char command = 0;
    int i = 0;
    while (i < tokens.size()) {
      String t = tokens.get(i);
      if (Character.isLetter(t.charAt(0))) {
        command = Character.toUpperCase(t.charAt(0));
        i++;
        if (command == CLOSE) {
          data.close();
          continue;
        }
      }
      int n = command == CUBIC ? 6 : command == QUAD ? 4 : 2;
      if (command == 0 || i + n > tokens.size()) {
        throw new IllegalArgumentException("bad path data at token " + i + ": " + svg);
      }
      float[] v = new float[n];
      for (int k = 0; k < n; k++) {
        v[k] = Float.parseFloat(tokens.get(i + k));
      }
      i += n;
      switch (command) {
        case MOVE:
          data.add(MOVE, v);
          command = LINE;
          break;
        case LINE:
          data.add(LINE, v);
          break;
        case QUAD:
          data.add(QUAD, v);
          break;
        case CUBIC:
          data.add(CUBIC, v);
          break;
        default:
          throw new IllegalArgumentException("unsupported path command " + command);
      }
    }
    return data;
  }

  private PathData add(char type, float[] values) {
    types.append(type);
    coords.add(values);
    return this;
  }

  public PathData moveTo(float x, float y) {
    return add(MOVE, new float[] {x, y});
  }

  public PathData lineTo(float x, float y) {
    return add(LINE, new float[] {x, y});
  }

  public PathData close() {
    return add(CLOSE, new float[0]);
  }

  public PathData scale(float s) {
    return scale(s, s);
  }

  public PathData scale(float sx, float sy) {
    for (float[] v : coords) {
      for (int k = 0; k + 1 < v.length; k += 2) {
        v[k] *= sx;
        v[k + 1] *= sy;
      }
    }
    return this;
  }

  /**
   * Appends this shape to path.
   */
  public void addToPath(Path path) {
    for (int i = 0; i < types.length(); i++) {
      float[] v = coords.get(i);
      switch (types.charAt(i)) {
        case MOVE:
          path.moveTo(v[0], v[1]);
          break;
        case LINE:
          path.lineTo(v[0], v[1]);
          break;
        case QUAD:
          path.quadTo(v[0], v[1], v[2], v[3]);
          break;
        case CUBIC:
          path.cubicTo(v[0], v[1], v[2], v[3], v[4], v[5]);
          break;
        default:
          path.close();
          break;
      }
    }
  }

  /**
   * Replaces the content of path with this shape.
   */
  public void toPath(Path path) {
    path.reset();
    addToPath(path);
  }

  public void fillPath(Path path) {
    toPath(path);
  }

  public void toAndroidPath(Path path) {
    toPath(path);
  }

  /**
   * A new android Path of this shape.
   */
  public Path toPath() {
    Path path = new Path();
    addToPath(path);
    return path;
  }

  public Path build() {
    return toPath();
  }

  public Path createPath() {
    return toPath();
  }

  public Path getPath() {
    return toPath();
  }

  /**
   * Bounds of all points, control points included.
   */
  public RectF getBounds() {
    RectF bounds = null;
    for (float[] v : coords) {
      for (int k = 0; k + 1 < v.length; k += 2) {
        if (bounds == null) {
          bounds = new RectF(v[k], v[k + 1], v[k], v[k + 1]);
        } else {
          bounds.union(v[k], v[k + 1]);
        }
      }
    }
    return bounds != null ? bounds : new RectF();
  }

  /**
   * The end points of the segments, in order (the shape's corners for a polygon).
   */
  public List<Point2> getPoints() {
    List<Point2> points = new ArrayList<>();
    for (float[] v : coords) {
      if (v.length >= 2) {
        points.add(new Point2(v[v.length - 2], v[v.length - 1]));
      }
    }
    return points;
  }

  public PathData copy() {
    PathData copy = new PathData();
    copy.types.append(types);
    for (float[] v : coords) {
      copy.coords.add(v.clone());
    }
    return copy;
  }

  /**
   * True for one closed or open outline of four straight corners forming an axis-aligned
   * rectangle.
   */
  public boolean isRectangle() {
    String t = types.toString();
    if (!t.equals("MLLL") && !t.equals("MLLLZ") && !t.equals("MLLLL") && !t.equals("MLLLLZ")) {
      return false;
    }
    List<Point2> p = getPoints();
    if (p.size() == 5 && (p.get(4).x != p.get(0).x || p.get(4).y != p.get(0).y)) {
      return false;
    }
    for (int i = 0; i < 4; i++) {
      Point2 a = p.get(i);
      Point2 b = p.get((i + 1) % 4);
      if (a.x != b.x && a.y != b.y) {
        return false;
      }
    }
    RectF bounds = getBounds();
    return bounds.width() > 0 && bounds.height() > 0;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < types.length(); i++) {
      sb.append(types.charAt(i));
      for (float f : coords.get(i)) {
        sb.append(' ').append(String.format(Locale.US, "%.4f", f));
      }
      sb.append(' ');
    }
    return sb.toString().trim();
  }
}
