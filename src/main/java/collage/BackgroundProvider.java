package collage;

import collagestyle.BackgroundPattern;

/**
 * Gives the background patterns of collages.
 */
public interface BackgroundProvider {
  BackgroundPattern getDefaultBackground();

  /**
   * Null for an unknown id.
   */
  BackgroundPattern getPattern(String patternId);
}
