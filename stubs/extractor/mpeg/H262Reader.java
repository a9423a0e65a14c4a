// Stand-in for the media library's H262Reader (moved to package extractor.mpeg), the reader of
// H.262 (MPEG-2) video elementary streams. It creates the stream's track (video/mpeg2) and drops
// the payload: no sample is put out.
package extractor.mpeg;

import extractor.ExtractorOutput;
import mpeg.TsPayloadReader.TrackIdGenerator;
import util.ParsableByteArray;

public final class H262Reader implements ElementaryStreamReader {

  @Override
  public void createTracks(ExtractorOutput output, TrackIdGenerator idGenerator) {
    idGenerator.generateNewId();
    output.track(idGenerator.getTrackId(), ExtractorOutput.TRACK_TYPE_VIDEO).format("video/mpeg2");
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
