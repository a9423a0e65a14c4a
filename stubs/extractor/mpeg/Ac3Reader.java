// Stand-in for the media library's Ac3Reader (moved to package extractor.mpeg), the reader of AC-3
// audio elementary streams. It creates the stream's track (audio/ac3) and drops the payload: no
// sample is put out.
package extractor.mpeg;

import extractor.ExtractorOutput;
import mpeg.TsPayloadReader.TrackIdGenerator;
import util.ParsableByteArray;

public final class Ac3Reader implements ElementaryStreamReader {

  @Override
  public void createTracks(ExtractorOutput output, TrackIdGenerator idGenerator) {
    idGenerator.generateNewId();
    output.track(idGenerator.getTrackId(), ExtractorOutput.TRACK_TYPE_AUDIO).format("audio/ac3");
  }

  @Override
  public void packetStarted(long pesTimeUs, int flags) {
  }

  @Override
  public void consume(ParsableByteArray data) {
    data.setPosition(data.limit());
  }

  @Override
  public void packetFinished(boolean isEndOfInput) {
  }

  @Override
  public void seek() {
  }
}
