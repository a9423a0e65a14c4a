package extractor.mpeg;

import mpeg.TsPayloadReader.TrackIdGenerator;
import util.ParsableByteArray;
import util.TimestampAdjuster;
import extractor.ExtractorOutput;

/** Reads the payload data of a stream. */
public interface PayloadReader {

  /** Initializes the reader with the received {@link TimestampAdjuster}. */
  void init(
      TimestampAdjuster timestampAdjuster, ExtractorOutput extractorOutput, TrackIdGenerator idGenerator);

  /**
   * Consumes the next payload data.
   *
   * @param data The payload data to consume.
   */
  void consume(ParsableByteArray data);
}
