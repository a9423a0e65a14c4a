// Stand-in for the media library's MpegAudioReader (moved to package extractor.mpeg), the reader of
// MPEG audio elementary streams. It creates the stream's track (audio/mpeg) and drops the payload:
// no sample is put out.
package extractor.mpeg;

import extractor.ExtractorOutput;
import mpeg.TsPayloadReader.TrackIdGenerator;
import util.ParsableByteArray;

public final class MpegAudioReader implements ElementaryStreamReader {

  @Override
  public void createTracks(ExtractorOutput output, TrackIdGenerator idGenerator) {
    idGenerator.generateNewId();
    output.track(idGenerator.getTrackId(), ExtractorOutput.TRACK_TYPE_AUDIO).format("audio/mpeg");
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
