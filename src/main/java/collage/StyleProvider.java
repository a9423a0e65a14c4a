package collage;

import collagestyle.CollageStyle;

/**
 * Gives the hole style of a collage.
 */
public interface StyleProvider {
  CollageStyle getDefaultStyle();
}
