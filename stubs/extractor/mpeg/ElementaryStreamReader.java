// Stand-in for the media library's ElementaryStreamReader (moved to package extractor.mpeg): reads
// the payload of the PES packets of one elementary stream.
package extractor.mpeg;

import common.ParserException;
import extractor.ExtractorOutput;
import mpeg.TsPayloadReader.TrackIdGenerator;
import util.ParsableByteArray;

public interface ElementaryStreamReader {

  /** Creates this stream's track in the output, taking a new id from the generator. */
  void createTracks(ExtractorOutput output, TrackIdGenerator idGenerator);

  /** A PES packet starts; pesTimeUs is its time, flags the sample flags. */
  void packetStarted(long pesTimeUs, int flags);

  /** Takes the payload from data's position up to its limit. */
  void consume(ParsableByteArray data) throws ParserException;

  void packetFinished(boolean isEndOfInput);

  /** Forgets any partly read data after a seek. */
  void seek();
}
