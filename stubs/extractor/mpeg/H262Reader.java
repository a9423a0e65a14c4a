// Stand-in for the media library's H262Reader (moved to package extractor.mpeg), the reader of
// H.262 (MPEG-2) video elementary streams. It creates the stream's track (video/mpeg2) and drops
// the payload: no sample is put out.
package extractor.mpeg;

import extractor.ExtractorOutput;

public final class H262Reader extends TrackOnlyReader {

  public H262Reader() {
    super(ExtractorOutput.TRACK_TYPE_VIDEO, "video/mpeg2");
  }
}
