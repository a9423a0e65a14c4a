// Stand-in for the media library's PsBinarySearchSeeker (moved to package extractor.mpeg): seeks in
// an MPEG program stream by a binary search over byte positions, reading the SCR of the first pack
// header at each probe, until the range left fits in one search window; that window gives the last
// pack at or before the target time. A pack within SEEK_TOLERANCE_US before the target ends the
// search early. Reading then goes on from the pack found.
package extractor.mpeg;

import extractor.ExtractorInput;
import extractor.PositionHolder;
import extractor.SeekMap;
import util.ParsableByteArray;
import util.TimestampAdjuster;

import java.io.EOFException;
import java.io.InterruptedIOException;

final class PsBinarySearchSeeker {

  private static final long TIME_UNSET = -9223372036854775807L;
  private static final int RESULT_CONTINUE = 0;
  private static final int RESULT_SEEK = 1;
  // Bytes searched for a pack header at each probe.
  private static final int SEARCH_WINDOW = 20000;
  // A pack this close before the target is close enough.
  private static final long SEEK_TOLERANCE_US = 100_000;
  // MPEG timestamps are 33 bits and wrap at this value.
  private static final long MAX_PTS_PLUS_ONE = 0x200000000L;

  private final TimestampAdjuster scrTimestampAdjuster;
  private final long inputLength;
  private final SeekMap seekMap;
  private final ParsableByteArray window;

  private boolean seeking;
  private long targetTimeUs;
  // The search range: floorPosition holds a pack at or before the target (floorTimeUs), and
  // everything from ceilingPosition on lies after it.
  private long floorPosition;
  private long floorTimeUs;
  private long ceilingPosition;
  private long probePosition;

  /**
   * @param scrTimestampAdjuster the adjuster that measured the duration, whose offset puts the
   *     first SCR at time 0
   */
  PsBinarySearchSeeker(TimestampAdjuster scrTimestampAdjuster, final long durationUs, long inputLength) {
    this.scrTimestampAdjuster = scrTimestampAdjuster;
    this.inputLength = inputLength;
    window = new ParsableByteArray();
    seekMap = new SeekMap() {
      @Override
      public boolean isSeekable() {
        return true;
      }

      @Override
      public long getDurationUs() {
        return durationUs;
      }
    };
  }

  SeekMap getSeekMap() {
    return seekMap;
  }

  /** Starts a search for the given time; handlePendingSeek carries it out. */
  void setSeekTargetUs(long timeUs) {
    targetTimeUs = timeUs;
    seeking = true;
    floorPosition = 0;
    floorTimeUs = 0;
    ceilingPosition = inputLength;
    probePosition = middle();
  }

  boolean isSeeking() {
    return seeking;
  }

  /**
   * Takes one step of the search. Returns RESULT_SEEK with the position to go to in
   * seekPositionHolder (the next window to read, or the found pack, which ends the search), or
   * RESULT_CONTINUE after a probe was read.
   */
  int handlePendingSeek(ExtractorInput input, PositionHolder seekPositionHolder)
      throws EOFException, InterruptedIOException {
    if (targetTimeUs - floorTimeUs <= SEEK_TOLERANCE_US) {
      return finish(seekPositionHolder);
    }
    // Once the range fits in one window, it is read whole from the floor, and the last pack at or
    // before the target ends the search.
    boolean lastWindow = ceilingPosition - floorPosition <= SEARCH_WINDOW;
    long windowPosition = lastWindow ? floorPosition : probePosition;
    if (input.getPosition() != windowPosition) {
      seekPositionHolder.position = windowPosition;
      return RESULT_SEEK;
    }

    int bytesToSearch = (int) Math.min(SEARCH_WINDOW, inputLength - windowPosition);
    window.reset(bytesToSearch);
    input.resetPeekPosition();
    input.peekFully(window.getData(), 0, bytesToSearch);
    input.resetPeekPosition();

    boolean packAfterTarget = true;
    byte[] data = window.getData();
    for (int i = 0; i + 4 <= bytesToSearch; i++) {
      int code = (data[i] & 0xFF) << 24 | (data[i + 1] & 0xFF) << 16 | (data[i + 2] & 0xFF) << 8 | (data[i + 3] & 0xFF);
      if (code != PsExtractor.PACK_START_CODE) {
        continue;
      }
      window.setPosition(i + 4);
      long scr = PsTimestampReader.readScrTimeUs(window);
      if (scr == TIME_UNSET) {
        continue;
      }
      long timeUs = scrToTimeUs(scr);
      packAfterTarget = timeUs > targetTimeUs;
      if (!packAfterTarget) {
        floorPosition = windowPosition + i;
        floorTimeUs = timeUs;
      }
      if (packAfterTarget || !lastWindow) {
        break;
      }
    }

    if (lastWindow) {
      return finish(seekPositionHolder);
    }
    if (packAfterTarget) {
      // The pack here comes after the target, or there is none: the target lies before the probe.
      ceilingPosition = probePosition;
    }
    probePosition = middle();
    return RESULT_CONTINUE;
  }

  private int finish(PositionHolder seekPositionHolder) {
    seeking = false;
    seekPositionHolder.position = floorPosition;
    return RESULT_SEEK;
  }

  private long middle() {
    return floorPosition + (ceilingPosition - floorPosition) / 2;
  }

  /** The SCR's time from the start of the stream; an SCR below the first one has wrapped. */
  private long scrToTimeUs(long scr) {
    long timeUs = TimestampAdjuster.ptsToUs(scr) + scrTimestampAdjuster.getTimestampOffsetUs();
    if (timeUs < 0) {
      timeUs += TimestampAdjuster.ptsToUs(MAX_PTS_PLUS_ONE);
    }
    return timeUs;
  }
}
