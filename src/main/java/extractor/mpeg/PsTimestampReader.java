/*
 * Measures a program stream's duration from the SCR in its first and last pack headers.
 * readDuration is a step machine that is called repeatedly. It first asks the caller to seek to
 * the last 20000 bytes and reads the last SCR there, then asks for a seek to the start and reads
 * the first SCR. Finally it converts both through its own timestamp adjuster and takes the
 * difference. Every path ends in skipAndFinish, after which hasFoundDuration is true; the duration
 * stays unset when either SCR is missing.
 */
package extractor.mpeg;

import util.ParsableByteArray;
import util.TimestampAdjuster;
import util.Util;
import media.MediaProcessor;
import media.MediaDecoder;
import media.MediaLoader;
import media.MediaParseException;
import media.MediaSource;
import media.MediaDataSource;
import extractor.ExtractorInput;
import extractor.PositionHolder;

import java.io.EOFException;
import java.io.InterruptedIOException;

final class PsTimestampReader {
  private static final long TIME_UNSET = -9223372036854775807L;
  private static final int RESULT_CONTINUE = 0;
  /**
   * Tells the caller to seek to the position left in the PositionHolder and call again.
   */
  private static final int RESULT_SEEK = 1;
  /**
   * Number of bytes scanned at each end of the file.
   */
  private static final long MAX_SEARCH_LENGTH = 20000L;
  private static final int PS_PACK_START_CODE = 0x000001BA;
  private static final int PS_PACK_START_CODE_LENGTH = 4;
  private static final int PACK_HEADER_LENGTH = 9;

  private final TimestampAdjuster sampleSource;
  private final ParsableByteArray payloadBuffer;

  private boolean seenPacket;
  private boolean foundFirstTimestamp;
  private boolean foundFirstPacket;

  private long firstScrTimeUs = TIME_UNSET;
  private long lastScrTimeUs = TIME_UNSET;
  private long durationUs = TIME_UNSET;

  public PsTimestampReader() {
    // A separate adjuster starting at 0, so measuring the duration does not move the extractor's
    // own adjuster; it is later handed to the seeker.
    sampleSource = new TimestampAdjuster(0);
    payloadBuffer = new ParsableByteArray();
  }

  /** Returns the duration of the stream, in microseconds. */
  public long getDurationUs() {
    return durationUs;
  }

  public TimestampAdjuster getTimestampAdjuster() {
    return sampleSource;
  }

  public boolean hasFoundDuration() {
    // Becomes true through skipAndFinish, whether or not a duration was found.
    return foundFirstPacket;
  }

  public int readDuration(ExtractorInput input, PositionHolder seekPositionHolder)
      throws MediaProcessor.ProcessorException, MediaDecoder.DecoderException, MediaLoader.LoaderException,
      MediaParseException, MediaSource.SourceException,
      MediaDataSource.DataSourceException, EOFException,
      InterruptedIOException {
    if (!seenPacket) {
      return readLastScr(input, seekPositionHolder);
    }
    // The tail held no valid pack header, so the head is never read.
    if (lastScrTimeUs == TIME_UNSET) {
      // No SCR found in lastScrTimeUs.
      return skipAndFinish(input);
    }
    if (!foundFirstTimestamp) {
      return readFirstScr(input, seekPositionHolder);
    }
    if (firstScrTimeUs == TIME_UNSET) {
      // No SCR found in firstScrTimeUs.
      return skipAndFinish(input);
    }

    // The first SCR is adjusted before the last, and the last goes through the call meant for a
    // timestamp later than a previous one.
    long firstScrPositionUs = sampleSource.adjustTsTimestamp(firstScrTimeUs);
    long lastScrPositionUs = sampleSource.adjustTsTimestampGreaterThanPreviousTimestamp(lastScrTimeUs);
    durationUs = lastScrPositionUs - firstScrPositionUs;
    return skipAndFinish(input);
  }

  private int skipAndFinish(ExtractorInput input) {
    // Drops the scan buffer's contents and clears the peek, so the extractor parses from the
    // current read position.
    payloadBuffer.reset(Util.EMPTY_BYTE_ARRAY);
    foundFirstPacket = true;
    input.resetPeekPosition();
    return RESULT_CONTINUE;
  }

  private int readLastScr(ExtractorInput input, PositionHolder seekPositionHolder)
      throws MediaProcessor.ProcessorException, MediaDecoder.DecoderException,
      MediaLoader.LoaderException, MediaParseException,
      MediaSource.SourceException, MediaDataSource.DataSourceException,
      EOFException, InterruptedIOException {
    long inputLength = input.getLength();
    // E.g. a 1,000,000-byte file is searched from 980,000, while a 5,000-byte file is searched
    // whole from 0.
    int bytesToSearch = (int) Math.min(MAX_SEARCH_LENGTH, inputLength);
    long searchStartPosition = inputLength - bytesToSearch;
    // The first call only requests the seek; the next call, now at the right position, does the
    // peek.
    if (input.getPosition() != searchStartPosition) {
      seekPositionHolder.position = searchStartPosition;
      return RESULT_SEEK;
    }
    payloadBuffer.reset(bytesToSearch);
    input.resetPeekPosition();
    // Peeking leaves the read position in place; skipAndFinish later resets the peek.
    input.peekFully(payloadBuffer.getData(), 0, bytesToSearch);
    lastScrTimeUs = findLastScr(payloadBuffer);
    seenPacket = true;
    return RESULT_CONTINUE;
  }

  private int readFirstScr(ExtractorInput input, PositionHolder seekPositionHolder)
      throws MediaProcessor.ProcessorException, MediaDecoder.DecoderException, MediaLoader.LoaderException,
      MediaParseException, MediaSource.SourceException,
      MediaDataSource.DataSourceException, EOFException,
      InterruptedIOException {
    int bytesToSearch = (int) Math.min(MAX_SEARCH_LENGTH, input.getLength());
    long searchStartPosition = 0;
    if (input.getPosition() != searchStartPosition) {
      seekPositionHolder.position = searchStartPosition;
      return RESULT_SEEK;
    }
    payloadBuffer.reset(bytesToSearch);
    input.resetPeekPosition();
    input.peekFully(payloadBuffer.getData(), 0, bytesToSearch);
    firstScrTimeUs = findFirstScr(payloadBuffer);
    foundFirstTimestamp = true;
    return RESULT_CONTINUE;
  }

  private long findFirstScr(ParsableByteArray packetBuffer) {
    int searchStartPosition = packetBuffer.getPosition();
    int searchEndPosition = packetBuffer.limit();
    // Stops at limit - 4 so every offset has four bytes for readInt; a start code whose header
    // fails validation is passed over and the scan goes on.
    for (int searchPosition = searchStartPosition; searchPosition < searchEndPosition - 3;
        searchPosition++) {
      int nextStartCode = readInt(packetBuffer.getData(), searchPosition);
      if (nextStartCode == PS_PACK_START_CODE) {
        packetBuffer.setPosition(searchPosition + PS_PACK_START_CODE_LENGTH);
        long scrValue = readScrTimeUs(packetBuffer);
        if (scrValue != TIME_UNSET) {
          return scrValue;
        }
      }
    }

    return TIME_UNSET;
  }

  /**
   * Finds the last SCR value in {@code packetBuffer}.
   *
   * @param packetBuffer The buffer to search in.
   * @return The last SCR value, or else {@code TIME_UNSET} if an SCR was not found.
   */
  private long findLastScr(ParsableByteArray packetBuffer) {
    int searchStartPosition = packetBuffer.getPosition();
    int searchEndPosition = packetBuffer.limit();
    // Scans backward from the last offset that holds four bytes, so the latest valid pack header
    // wins.
    for (int searchPosition = searchEndPosition - 4; searchPosition >= searchStartPosition;
        searchPosition--) {
      int nextStartCode = readInt(packetBuffer.getData(), searchPosition);
      if (nextStartCode == PS_PACK_START_CODE) {
        packetBuffer.setPosition(searchPosition + PS_PACK_START_CODE_LENGTH);
        long scrValue = readScrTimeUs(packetBuffer);
        if (scrValue != TIME_UNSET) {
          return scrValue;
        }
      }
    }
    return TIME_UNSET;
  }

  private int readInt(byte[] data, int offset) {
    // Big-endian: the bytes 00 00 01 BA read as PS_PACK_START_CODE.
    return (data[offset] & 0xFF) << 24
        | (data[offset + 1] & 0xFF) << 16
        | (data[offset + 2] & 0xFF) << 8
        | (data[offset + 3] & 0xFF);
  }

  /**
   * Reads an SCR field from the provided {@link ParsableByteArray}.
   *
   * <p>The position of the {@code packetBuffer} is left unmodified.
   *
   * @param packetBuffer The buffer from which to read the SCR.
   * @return The SCR value, or {@code TIME_UNSET} if the field wasn't found.
   */
  public static long readScrTimeUs(ParsableByteArray packetBuffer) {
    int startOffset = packetBuffer.getPosition();
    // Nine bytes after the start code are needed to test the marker bits.
    if (packetBuffer.bytesLeft() < PACK_HEADER_LENGTH) {
      return TIME_UNSET;
    }
    byte[] packetHeaderBytes = new byte[PACK_HEADER_LENGTH];
    packetBuffer.readBytes(packetHeaderBytes, 0, PACK_HEADER_LENGTH);
    packetBuffer.setPosition(startOffset);
    if (!isValidPackHeader(packetHeaderBytes)) {
      return TIME_UNSET;
    }
    return parseScrTimeUs(packetHeaderBytes);
  }

  private static boolean isValidPackHeader(byte[] packetHeaderBytes) {
    // The same checks as the extractor's sniff, indexed from just after the start code: the '01'
    // prefix, the SCR marker bits in bytes 0, 2 and 4, and the marker bits in bytes 5 and 8.
    return (packetHeaderBytes[0] & 0xC4) == 0x44
        && (packetHeaderBytes[2] & 0x04) == 0x04
        && (packetHeaderBytes[4] & 0x04) == 0x04
        && (packetHeaderBytes[5] & 0x01) == 0x01
        && (packetHeaderBytes[8] & 0x03) == 0x03;
  }

  private static long parseScrTimeUs(byte[] headerBytes) {
    // Joins the 33-bit SCR base from bytes 0 to 4, skipping the marker bits. Three bits from byte
    // 0 fill bits 32..30, then 2 + 8 + 5 bits fill 29..15, then 2 + 8 + 5 bits fill 14..0. The
    // value is returned unscaled, in the stream's own clock units.
    return ((headerBytes[0] & 0x38L) >> 3) << 30
        | (headerBytes[0] & 0x03L) << 28
        | (headerBytes[1] & 0xFFL) << 20
        | ((headerBytes[2] & 0xF8L) >> 3) << 15
        | (headerBytes[2] & 0x03L) << 13
        | (headerBytes[3] & 0xFFL) << 5
        | (headerBytes[4] & 0xF8L) >> 3;
  }
}
