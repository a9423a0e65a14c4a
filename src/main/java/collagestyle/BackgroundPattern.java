package collagestyle;

/**
 * A pattern that fills a collage's background.
 */
public interface BackgroundPattern {
  String getPatternId();
}
