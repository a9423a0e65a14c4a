/*
 * Test doubles for the extractor interfaces. Input serves a byte array and keeps a read position
 * and a peek position. Output and Track record the tracks, formats, sample sizes and byte counts
 * that an extractor reports, without keeping the sample data. readToEnd drives an extractor, which
 * must already have been initialised with an Output, over an Input and moves the input whenever
 * the extractor asks for a seek.
 */
package extractor;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test input over a byte array and an output that records what an extractor puts out, with a loop
 * that drives an extractor as a player would (following its seek requests).
 */
public final class FakeExtractorIo {

  /**
   * Holds peekPosition >= position after every call; reads pull the peek position forward and
   * resetPeekPosition brings it back.
   */
  public static final class Input implements ExtractorInput {
    private final byte[] data;
    private int position;
    private int peekPosition;

    public Input(byte[] data) {
      this.data = data;
    }

    public void setPosition(long position) {
      // Moving the position drops anything already peeked; a byte array's length always fits in an
      // int.
      this.position = (int) position;
      this.peekPosition = (int) position;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
      if (position >= data.length) {
        // -1 is returned only once nothing is left; otherwise a short read returns what remains,
        // e.g. 16 asked with 10 left gives 10.
        return -1;
      }
      int count = Math.min(length, data.length - position);
      System.arraycopy(data, position, buffer, offset, count);
      position += count;
      peekPosition = Math.max(peekPosition, position);
      return count;
    }

    /** Reads at the read position; bytes already peeked past it stay peeked. */
    @Override
    public void readFully(byte[] target, int offset, int length) throws EOFException {
      // All or nothing: it throws before copying or moving when fewer than length bytes remain.
      if (position + length > data.length) {
        throw new EOFException();
      }
      System.arraycopy(data, position, target, offset, length);
      skipFully(length);
    }

    @Override
    public void skipFully(int length) throws EOFException {
      if (position + length > data.length) {
        throw new EOFException();
      }
      position += length;
      peekPosition = Math.max(peekPosition, position);
    }

    @Override
    public void peekFully(byte[] target, int offset, int length) throws EOFException {
      peekFully(target, offset, length, false);
    }

    @Override
    public boolean peekFully(byte[] target, int offset, int length, boolean allowEndOfInput) throws EOFException {
      // False only when the peek position sits exactly at the end; a peek that would run partly
      // past the end still throws, e.g. 4 asked with 3 left.
      if (allowEndOfInput && peekPosition == data.length) {
        return false;
      }
      if (peekPosition + length > data.length) {
        throw new EOFException();
      }
      System.arraycopy(data, peekPosition, target, offset, length);
      peekPosition += length;
      return true;
    }

    @Override
    public void advancePeekPosition(int length) throws EOFException {
      if (peekPosition + length > data.length) {
        throw new EOFException();
      }
      peekPosition += length;
    }

    @Override
    public void resetPeekPosition() {
      // Discards every byte peeked beyond the read position.
      peekPosition = position;
    }

    @Override
    public long getPeekPosition() {
      return peekPosition;
    }

    @Override
    public long getPosition() {
      return position;
    }

    @Override
    public long getLength() {
      return data.length;
    }
  }

  public static final class Output implements ExtractorOutput {
    /**
     * Insertion order follows the first request for each id; asking for an id again returns the
     * same Track and ignores the new type.
     */
    public final Map<Integer, Track> tracks = new LinkedHashMap<>();
    public SeekMap seekMap;
    public boolean tracksEnded;

    @Override
    public TrackOutput track(int id, int type) {
      Track track = tracks.get(id);
      if (track == null) {
        track = new Track(type);
        tracks.put(id, track);
      }
      return track;
    }

    @Override
    public void endTracks() {
      tracksEnded = true;
    }

    @Override
    public void seekMap(SeekMap seekMap) {
      this.seekMap = seekMap;
    }
  }

  public static final class Track implements TrackOutput {
    public final int type;
    public String mimeType;
    /**
     * One entry per sampleMetadata call; bytes adds up the lengths given to sampleData.
     */
    public final List<Integer> sampleSizes = new ArrayList<>();
    public int bytes;

    Track(int type) {
      this.type = type;
    }

    @Override
    public void format(String sampleMimeType) {
      mimeType = sampleMimeType;
    }

    @Override
    public void sampleData(byte[] data, int offset, int length) {
      bytes += length;
    }

    @Override
    public void sampleMetadata(long timeUs, int flags, int size) {
      sampleSizes.add(size);
    }
  }

  /**
   * Reads until the end of the input, going to the positions the extractor asks for. Returns those
   * positions.
   */
  public static List<Long> readToEnd(Extractor extractor, Input input) throws Exception {
    PositionHolder holder = new PositionHolder();
    List<Long> seeks = new ArrayList<>();
    // The limit of 10000 calls turns an extractor that never reports the end into an
    // AssertionError instead of a hang.
    for (int calls = 0; calls < 10000; calls++) {
      int result = extractor.read(input, holder);
      // -1 means the end and 1 means the extractor wants to continue from holder.position; any
      // other result just reads again.
      if (result == -1) {
        return seeks;
      }
      if (result == 1) {
        input.setPosition(holder.position);
        seeks.add(holder.position);
      }
    }
    throw new AssertionError("extractor did not finish");
  }

  private FakeExtractorIo() {
  }
}
