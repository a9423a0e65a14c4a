// The shared body of the stand-in elementary stream readers (Ac3Reader, H262Reader,
// MpegAudioReader): each creates its stream's track, of its own type and MIME type, and drops the
// payload: no sample is put out.
package extractor.mpeg;

import extractor.ExtractorOutput;
import mpeg.TsPayloadReader.TrackIdGenerator;
import util.ParsableByteArray;

abstract class TrackOnlyReader implements ElementaryStreamReader {

  private final int trackType;
  private final String mimeType;

  TrackOnlyReader(int trackType, String mimeType) {
    this.trackType = trackType;
    this.mimeType = mimeType;
  }

  @Override
  public void createTracks(ExtractorOutput output, TrackIdGenerator idGenerator) {
    idGenerator.generateNewId();
    output.track(idGenerator.getTrackId(), trackType).format(mimeType);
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
