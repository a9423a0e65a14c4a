// Stand-in for the media library's TimestampAdjuster (moved to package util): turns 90 kHz MPEG
// timestamps into microseconds, unwrapping their 33-bit rollover, and offsets them so that the
// first one adjusted lands on the first sample time it was given.
package util;

public final class TimestampAdjuster {

  private static final long TIME_UNSET = -9223372036854775807L;
  // MPEG timestamps are 33 bits and wrap at this value.
  private static final long MAX_PTS_PLUS_ONE = 0x200000000L;

  private long firstSampleTimestampUs;
  private long timestampOffsetUs;
  private long lastUnadjustedTimestampUs;

  public TimestampAdjuster(long firstSampleTimestampUs) {
    reset(firstSampleTimestampUs);
  }

  /** Starts over: the next adjusted timestamp maps to the given time. */
  public void reset(long firstSampleTimestampUs) {
    this.firstSampleTimestampUs = firstSampleTimestampUs;
    timestampOffsetUs = TIME_UNSET;
    lastUnadjustedTimestampUs = TIME_UNSET;
  }

  public long getFirstSampleTimestampUs() {
    return firstSampleTimestampUs;
  }

  /** The offset added to every timestamp, or TIME_UNSET until the first one was adjusted. */
  public long getTimestampOffsetUs() {
    return timestampOffsetUs;
  }

  /**
   * Adjusts a 90 kHz timestamp, taking the 33-bit wrap that puts it closest to the previous
   * timestamp.
   */
  public long adjustTsTimestamp(long pts90Khz) {
    if (pts90Khz == TIME_UNSET) {
      return TIME_UNSET;
    }
    if (lastUnadjustedTimestampUs != TIME_UNSET) {
      long lastPts = usToPts(lastUnadjustedTimestampUs);
      long wrapCount = (lastPts + MAX_PTS_PLUS_ONE / 2) / MAX_PTS_PLUS_ONE;
      long ptsBelow = pts90Khz + MAX_PTS_PLUS_ONE * (wrapCount - 1);
      long ptsAbove = pts90Khz + MAX_PTS_PLUS_ONE * wrapCount;
      pts90Khz = Math.abs(ptsBelow - lastPts) < Math.abs(ptsAbove - lastPts) ? ptsBelow : ptsAbove;
    }
    return adjustSampleTimestamp(ptsToUs(pts90Khz));
  }

  /**
   * Adjusts a 90 kHz timestamp that is known to come at or after the previous one, taking the
   * first 33-bit wrap that does not put it earlier.
   */
  public long adjustTsTimestampGreaterThanPreviousTimestamp(long pts90Khz) {
    if (pts90Khz == TIME_UNSET) {
      return TIME_UNSET;
    }
    if (lastUnadjustedTimestampUs != TIME_UNSET) {
      long lastPts = usToPts(lastUnadjustedTimestampUs);
      long unwrapped = pts90Khz + MAX_PTS_PLUS_ONE * (lastPts / MAX_PTS_PLUS_ONE);
      if (unwrapped < lastPts) {
        unwrapped += MAX_PTS_PLUS_ONE;
      }
      pts90Khz = unwrapped;
    }
    return adjustSampleTimestamp(ptsToUs(pts90Khz));
  }

  private long adjustSampleTimestamp(long timeUs) {
    if (timestampOffsetUs == TIME_UNSET) {
      timestampOffsetUs = firstSampleTimestampUs - timeUs;
    }
    lastUnadjustedTimestampUs = timeUs;
    return timeUs + timestampOffsetUs;
  }

  /** 90 kHz ticks to microseconds. */
  public static long ptsToUs(long pts) {
    return pts * 1_000_000L / 90_000L;
  }

  private static long usToPts(long us) {
    return us * 90_000L / 1_000_000L;
  }
}
