package collagestyle;

import android.graphics.Color;
import android.graphics.Path;

/**
 * A hole style: its name, the size of a hole in a 512 cell (the rest is border), and an optional
 * outline in unit coordinates that each hole's image is cut to.
 */
public class Shape implements CollageStyle {
  private final String name;
  private final float size;
  private Path path;

  public Shape(String name, float size) {
    this.name = name;
    this.size = size;
  }

  public String getName() {
    return name;
  }

  /**
   * The border's part of a hole, e.g. 470 of 512 leaves 0.082.
   */
  public float getBorderFactor() {
    return 1 - size / 512f;
  }

  @Override
  public float getSpacing() {
    return getBorderFactor();
  }

  @Override
  public int getBackgroundColor() {
    return Color.WHITE;
  }

  /**
   * The outline in unit coordinates (0..1), or null for the plain hole.
   */
  public Path getPath() {
    return path;
  }

  public Shape setPath(Path path) {
    this.path = path;
    return this;
  }

  public Shape setCorners(Path corners) {
    return setPath(corners);
  }
}
