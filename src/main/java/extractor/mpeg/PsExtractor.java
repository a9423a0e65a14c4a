/*
 * Demultiplexes an MPEG-2 program stream. It skips pack and system headers and hands each PES
 * packet to a reader chosen by stream id, creating tracks for AC-3, MPEG audio and H.262 video
 * until a search limit is passed. When the input length is known, read first lets
 * PsTimestampReader measure the duration from the first and last SCR. It then installs a
 * binary-search seeker or an unseekable seek map exactly once. Each read call handles one header
 * or one packet; seek resets the shared timestamp adjuster and every PES reader.
 */
package extractor.mpeg;

import common.ParserException;
import mpeg.TsPayloadReader.TrackIdGenerator;
import util.Assertions;
import util.ParsableBitArray;
import util.ParsableByteArray;
import util.TimestampAdjuster;
import media.MediaProcessor;
import media.MediaDecoder;
import media.MediaLoader;
import media.MediaParseException;
import media.MediaSource;
import media.MediaDataSource;
import extractor.Extractor;
import extractor.ExtractorInput;
import extractor.ExtractorOutput;
import extractor.ExtractorsFactory;
import extractor.PositionHolder;
import extractor.SeekMap;

import android.util.SparseArray;

import java.io.EOFException;
import java.io.InterruptedIOException;

public final class PsExtractor implements Extractor {

  static final int PACK_START_CODE = 0x000001BA;
  static final int SYSTEM_HEADER_START_CODE = 0x000001BB;
  private static final int MPEG_PROGRAM_END_CODE = 0x000001B9;
  private static final int PRIVATE_STREAM_1 = 0xBD;

  /**
   * Sentinel for an unknown time; PsTimestampReader uses the same value, and it is compared
   * against the timestamp adjuster.
   */
  private static final long TIME_UNSET = -9223372036854775807L;
  private static final long LENGTH_UNSET = -1;
  private static final int RESULT_CONTINUE = 0;
  private static final int RESULT_END_OF_INPUT = -1;

  public static final ExtractorsFactory FACTORY = () -> createExtractors();

  // Position past which no new tracks are looked for.
  private static final long MAX_SEARCH_LENGTH = 1024 * 1024;
  // Search window for new tracks once both audio and video were found.
  private static final long MAX_SEARCH_LENGTH_AFTER_AUDIO_AND_VIDEO_FOUND = 8 * 1024;

  /**
   * Stream ids fit in one byte, so track ids are generated over 256 values.
   */
  private static final int MAX_STREAM_ID_PLUS_ONE = 0x100;

  private final TimestampAdjuster timestampAdjuster;
  private final ParsableByteArray packetBuffer;
  private final SparseArray<PesReader> payloadReaders; // Indexed by streamId
  private final PsTimestampReader durationReader;

  /**
   * Once true, no new readers are created, and packets of streams without a reader are only
   * skipped.
   */
  private boolean foundAllTracks;
  private boolean foundAudioTrack;
  private boolean foundVideoTrack;
  /**
   * Holds the input byte position at which the latest new track was found, anchoring the shorter
   * search window.
   */
  private long firstSampleTimestampUs;
  private PsBinarySearchSeeker scrReader;

  private ExtractorOutput output;
  /**
   * Guards createSeeker so the seek map is sent to the output once.
   */
  private boolean scrSeekerCreated;

  public PsExtractor() {
    this(new TimestampAdjuster(0));
  }

  public PsExtractor(TimestampAdjuster timestampAdjuster) {
    this.timestampAdjuster = timestampAdjuster;
    packetBuffer = new ParsableByteArray(4096);
    payloadReaders = new SparseArray<>();
    durationReader = new PsTimestampReader();
  }

  @Override
  public boolean sniff(ExtractorInput input)
      throws MediaProcessor.ProcessorException, MediaDecoder.DecoderException,
      MediaLoader.LoaderException, MediaParseException,
      MediaSource.SourceException, MediaDataSource.DataSourceException,
      EOFException, InterruptedIOException {
    // A pack header is 14 bytes: the 4-byte start code followed by 10 bytes of fields.
    byte[] psPackBuffer = new byte[14];
    input.peekFully(psPackBuffer, 0, 14);
    // Verify the PS Start code and marker bits
    if (PACK_START_CODE != (((psPackBuffer[0] & 0xFF) << 24)
        | ((psPackBuffer[1] & 0xFF) << 16)
        | ((psPackBuffer[2] & 0xFF) << 8)
        | (psPackBuffer[3] & 0xFF))) {
      return false;
    }
    // '01' in the top two bits of byte 4 marks an MPEG-2 pack header, and bit 2 is the first SCR
    // marker bit; the checks on bytes 6, 8, 9 and 12 test the remaining marker bits.
    if ((psPackBuffer[4] & 0xC4) != 0x44) {
      return false;
    }
    if ((psPackBuffer[6] & 0x04) != 0x04) {
      return false;
    }
    if ((psPackBuffer[8] & 0x04) != 0x04) {
      return false;
    }
    if ((psPackBuffer[9] & 0x01) != 0x01) {
      return false;
    }
    if ((psPackBuffer[12] & 0x03) != 0x03) {
      return false;
    }

    // The low three bits of byte 13 give the stuffing length; after skipping it, the next three
    // bytes must be the 0x000001 start code prefix of whatever follows.
    input.advancePeekPosition(psPackBuffer[13] & 0x07);
    input.peekFully(psPackBuffer, 0, 3);
    if (1
        != (((psPackBuffer[0] & 0xFF) << 16)
        | ((psPackBuffer[1] & 0xFF) << 8)
        | (psPackBuffer[2] & 0xFF))) {
      return false;
    }

    return true;
  }

  @Override
  public void init(ExtractorOutput output) {
    this.output = output;
  }

  @Override
  public void seek(long position, long timeUs) {
    // True when the adjuster has no offset yet; in that case it is reset to the seek time
    // directly.
    boolean hasNotAdjustedFirstSampleTimestamp =
        timestampAdjuster.getTimestampOffsetUs() == TIME_UNSET;
    if (!hasNotAdjustedFirstSampleTimestamp) {
      long previousSampleTimestamp = timestampAdjuster.getFirstSampleTimestampUs();
      // With an offset in place, the adjuster is reset only when its first sample time is known,
      // non-zero and different from the target; e.g. a recorded first sample of 0 leaves it alone.
      boolean needsToWaitForFirstTimestamp =
          previousSampleTimestamp == TIME_UNSET
              || previousSampleTimestamp == 0
              || previousSampleTimestamp == timeUs;
      if (!needsToWaitForFirstTimestamp) {
        timestampAdjuster.reset(timeUs);
      }
    } else {
      timestampAdjuster.reset(timeUs);
    }
    if (scrReader != null) {
      scrReader.setSeekTargetUs(timeUs);
    }
    for (int i = 0; i < payloadReaders.size(); i++) {
      payloadReaders.valueAt(i).seekReset();
    }
  }

  @Override
  public void release() {
    // Do nothing.
  }

  @Override
  public int read(ExtractorInput input, PositionHolder seekPosition)
      throws ParserException, MediaProcessor.ProcessorException,
      MediaDecoder.DecoderException, MediaLoader.LoaderException,
      MediaParseException, MediaSource.SourceException,
      MediaDataSource.DataSourceException, EOFException,
      InterruptedIOException {

    Assertions.checkStateNotNull(output);

    long inputLength = input.getLength();
    // While the duration is unknown, every call is spent on the timestamp reader, which may ask
    // the caller to seek; no packets are parsed until it finishes. With an unknown length this
    // stage is skipped.
    if (inputLength != LENGTH_UNSET && !durationReader.hasFoundDuration()) {
      return durationReader.readDuration(input, seekPosition);
    }

    createSeeker(inputLength);
    // A pending seek is resolved by the binary-search seeker before normal parsing resumes.
    if (scrReader != null && scrReader.isSeeking()) {
      return  scrReader.handlePendingSeek(input, seekPosition);
    }

    // Skip all other bytes in peek position.
    input.resetPeekPosition();
    // With a known length, fewer than four remaining bytes cannot hold a start code.
    long peekBytes = inputLength != LENGTH_UNSET ? inputLength - input.getPeekPosition() : LENGTH_UNSET;
    if (peekBytes != LENGTH_UNSET && peekBytes < 4) {
      return RESULT_END_OF_INPUT;
    }
    // The true argument lets the peek report end of input instead of throwing.
    if (!input.peekFully(packetBuffer.getData(), 0, 4, true)) {
      return RESULT_END_OF_INPUT;
    }

    packetBuffer.setPosition(0);
    int nextStartCode = packetBuffer.readInt();
    if (nextStartCode == MPEG_PROGRAM_END_CODE) {
      return RESULT_END_OF_INPUT;
    }
    if (nextStartCode == PACK_START_CODE) {
      // Peeks the 10 bytes after the start code; byte 9 of them holds the stuffing length, so a
      // stuffing length of 2 skips 16 bytes.
      input.peekFully(packetBuffer.getData(), 0, 10);
      packetBuffer.setPosition(9);
      int pesStuffingLength = packetBuffer.readUnsignedByte() & 0x07;
      input.skipFully(pesStuffingLength + 14);
      return RESULT_CONTINUE;
    } else if (nextStartCode == SYSTEM_HEADER_START_CODE) {
      // The two bytes after the start code give the header length, which excludes the 6 bytes of
      // start code and length field; a value of 12 skips 18 bytes.
      input.peekFully(packetBuffer.getData(), 0, 2);
      packetBuffer.setPosition(0);
      int headerLength = packetBuffer.readUnsignedShort() + 6;
      input.skipFully(headerLength);
      return RESULT_CONTINUE;
    } else if ((nextStartCode & ~0xFF) >> 8 != 0x000001) {
      // We assume the PS stream starts with pack or system headers. Check whether they were
      // prepended by custom data.
      input.skipFully(1);
      return RESULT_CONTINUE;
    }

    // We have found the start of a PES packet.

    int streamId = nextStartCode & 0xFF;
    // The stream id is the last byte of the start code, e.g. 0xE0 for the first video stream; ids
    // that get no reader are read past below.
    PesReader payloadReader = payloadReaders.get(streamId);

    if (!foundAllTracks) {
      if (payloadReader == null) {
        ElementaryStreamReader elementaryStreamReader = null;

        // Private stream, read as AC-3 audio.
        if (streamId == PRIVATE_STREAM_1) {
          // Each branch records which kind of track it found and the position used by the search
          // window below.
          elementaryStreamReader = new Ac3Reader();
          foundAudioTrack = true;
          firstSampleTimestampUs = input.getPosition();
        }
        // Audio stream.
        else if ((streamId & 0xE0) == 0xC0) /* 110x xxxx */ {
          // Ids 0xC0 to 0xDF.
          elementaryStreamReader = new MpegAudioReader();
          foundAudioTrack = true;
          firstSampleTimestampUs = input.getPosition();
        }
        // Video stream.
        else if ((streamId & 0xF0) == 0xE0) /* 1110 xxxx */ {
          // Ids 0xE0 to 0xEF.
          elementaryStreamReader = new H262Reader();
          foundVideoTrack = true;
          firstSampleTimestampUs = input.getPosition();
        }

        if (elementaryStreamReader != null) {
          TrackIdGenerator trackIdGenerator =
              new TrackIdGenerator(streamId, MAX_STREAM_ID_PLUS_ONE);
          elementaryStreamReader.createTracks(output, trackIdGenerator);
          payloadReader = new PesReader(elementaryStreamReader, timestampAdjuster);
          // Tracks are created once per stream id, on its first packet, and the reader is kept for
          // all later packets of that id.
          payloadReaders.put(streamId, payloadReader);
        }
      }

      // Until both kinds are found, the search ends at byte 1,048,576; afterwards it ends 8192
      // bytes past the latest new track, e.g. a track found at 50,000 closes the search after
      // 58,192.
      long maxSearchPosition = foundAudioTrack && foundVideoTrack ? firstSampleTimestampUs + MAX_SEARCH_LENGTH_AFTER_AUDIO_AND_VIDEO_FOUND : MAX_SEARCH_LENGTH;
      if (input.getPosition() > maxSearchPosition) {
        foundAllTracks = true;
        // Tells the output that no more tracks will be added.
        output.endTracks();
      }
    }

    input.peekFully(packetBuffer.getData(), 0, 2);
    packetBuffer.setPosition(0);
    // PES_packet_length counts only the bytes after its own field, so 6 bytes of start code and
    // length are added; a length of 2000 means 2006 bytes.
    int pesPacketLength = packetBuffer.readUnsignedShort() + 6;

    if (payloadReader == null) {
      input.skipFully(pesPacketLength);
    } else {
      // The buffer is reset to hold the whole packet, and consumption starts at offset 6, just
      // past the start code and length.
      packetBuffer.reset(pesPacketLength);
      input.readFully(packetBuffer.getData(), 0, pesPacketLength);
      packetBuffer.setPosition(6);
      payloadReader.consume(packetBuffer);
      // Widens the limit back to the full capacity after reset set it to this packet's length.
      packetBuffer.setLimit(packetBuffer.capacity());
    }
    return RESULT_CONTINUE;
  }

  private void createSeeker(long inputLength) {
    if (scrSeekerCreated) {
      return;
    }
    scrSeekerCreated = true;
    // Only a measured duration enables binary-search seeking; otherwise the stream is reported
    // unseekable with an unset duration.
    if (durationReader.getDurationUs() != TIME_UNSET) {
      scrReader =
          new PsBinarySearchSeeker(
              durationReader.getTimestampAdjuster(),
              durationReader.getDurationUs(),
              inputLength);
      output.seekMap(scrReader.getSeekMap());
    } else {
      output.seekMap(new SeekMap.Unseekable(durationReader.getDurationUs()));
    }
  }

  private static Extractor[] createExtractors() {
    return new Extractor[] {new PsExtractor()};
  }

  /**
    * Parses PES packet data and extracts samples.
    */
  private static final class PesReader {

    /**
     * The elementary stream reader that receives the payload and the packet boundaries.
     */
    private final ElementaryStreamReader payloadReader;
    private final TimestampAdjuster timestampAdjuster;
    /**
     * The 64-byte scratch holds the three flag bytes and then up to 64 bytes of PES header data;
     * longer headers are stepped over.
     */
    private final ParsableBitArray pesScratch;

    private int pesLength;
    private long timeUs;
    private boolean hasPts; // Whether a PTS is present
    private boolean hasDts; // Whether a DTS is present
    /**
     * Set once a DTS has been passed to the adjuster; cleared on seek, so the next packet carrying
     * both timestamps feeds it again.
     */
    private boolean ptsDtsSeen;

    public PesReader(
        ElementaryStreamReader payloadReader, TimestampAdjuster timestampAdjuster) {
      this.payloadReader = payloadReader;
      this.timestampAdjuster = timestampAdjuster;
      pesScratch = new ParsableBitArray(new byte[64]);
    }

    public void consume(ParsableByteArray data) throws ParserException {
      // The three bytes after the 6-byte prefix: a flags byte, the PTS/DTS flags byte and the
      // header data length.
      data.readBytes(pesScratch.data, 0, 3);
      pesScratch.setPosition(0);
      parseHeader();
      // Header data beyond the scratch size is stepped over, so data ends up positioned at the
      // start of the payload.
      int headerBytesToRead = Math.min(pesLength, pesScratch.data.length);
      data.readBytes(pesScratch.data, 0, headerBytesToRead);
      if (pesLength > headerBytesToRead) {
        data.setPosition(data.getPosition() + (pesLength - headerBytesToRead));
      }
      pesScratch.setPosition(0);
      parseTimestamps();
      // The payload reader is told where each PES packet starts and ends, and receives only the
      // bytes in between.
      payloadReader.packetStarted(timeUs, 4);
      payloadReader.consume(data);
      payloadReader.packetFinished(false);
    }

    public void seekReset() {
      ptsDtsSeen = false;
      payloadReader.seek();
    }

    private void parseHeader() {
      pesScratch.skipBits(8); // Flags byte before the PTS/DTS flags
      hasPts = pesScratch.readBit();
      hasDts = pesScratch.readBit();
      pesScratch.skipBits(6); // Remaining header flags
      pesLength = pesScratch.readBits(8); // PES_header_data_length
    }

    private void parseTimestamps() {
      // Packets without a PTS pass a time of 0.
      timeUs = 0;
      if (hasPts) {
        pesScratch.skipBits(4); // '0010'
        // A 33-bit timestamp is split into 3, 15 and 15 bits, each followed by a marker bit; the
        // first part is shifted as a long so bit 32 is kept.
        long pts = (long) pesScratch.readBits(3) << 30; // 32..30
        pesScratch.skipBits(1);
        pts |= pesScratch.readBits(15) << 15; // 29..15
        pesScratch.skipBits(1);
        pts |= pesScratch.readBits(15); // 14..0  
        pesScratch.skipBits(1);
        // The DTS goes to the adjuster ahead of the PTS only once after each seek, so the adjuster
        // sees the decode time first.
        if (!ptsDtsSeen && hasDts) {
          pesScratch.skipBits(4); // '0001'
          long dts = (long) pesScratch.readBits(3) << 30; // 32..30
          pesScratch.skipBits(1);
          dts |= pesScratch.readBits(15) << 15; // 29..15
          pesScratch.skipBits(1);
          dts |= pesScratch.readBits(15); // 14..0
          pesScratch.skipBits(1);
          timestampAdjuster.adjustTsTimestamp(dts);
          ptsDtsSeen = true;
        }
        timeUs = timestampAdjuster.adjustTsTimestamp(pts);
      }
    }
  }
}
