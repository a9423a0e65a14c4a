package levels;

/**
 * One level of a catalog (a diff-game round, a quiz).
 */
public interface Playable {
  String getLevelId();

  /**
   * Levels with a higher priority are served first.
   */
  int getPriority();
}
