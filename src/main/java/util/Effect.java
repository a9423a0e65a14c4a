package util;

/**
 * A span of time in milliseconds, from start to end.
 */
public class Effect {
  private final int startMs;
  private int endMs;

  public Effect(int startMs, int endMs) {
    this.startMs = startMs;
    this.endMs = endMs;
  }

  public void setEnd(int endMs) {
    this.endMs = endMs;
  }
}
