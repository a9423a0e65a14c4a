/*
 * Keeps one static list of background textures, shared by every instance and filled by subclasses
 * through addBackground or addTexture. Textures are looked up by name, and getPattern answers for
 * BackgroundProvider through that lookup.
 */
package collage;

import android.content.Context;

import collagestyle.BackgroundPattern;
import collagestyle.BackgroundTexture;

import java.util.ArrayList;
import java.util.List;

/**
 * The background textures that subclasses register in their static initializers; the first is
 * the default.
 */
public class BackgroundRegistry implements BackgroundProvider {
  private static final List<BackgroundTexture> textures = new ArrayList<>();

  protected static void addBackground(BackgroundTexture texture) {
    textures.add(texture);
  }

  protected static void addTexture(BackgroundTexture texture) {
    addBackground(texture);
  }

  /**
   * Null for an unknown name.
   */
  public BackgroundTexture getTexture(Context context, String name) {
    for (BackgroundTexture texture : textures) {
      if (texture.getName().equals(name)) {
        return texture;
      }
    }
    return null;
  }

  @Override
  public BackgroundPattern getPattern(String patternId) {
    // getTexture does not use the context, so null is passed.
    return getTexture(null, patternId);
  }

  @Override
  public BackgroundPattern getDefaultBackground() {
    // Throws IndexOutOfBoundsException while nothing is registered.
    return textures.get(0);
  }
}
