package collagestyle;

/**
 * The look of a collage's holes: the colour between them and the spacing.
 */
public interface CollageStyle {
  int getBackgroundColor();

  /**
   * The part of each hole's size that is left as spacing, e.g. 0.08.
   */
  float getSpacing();
}
