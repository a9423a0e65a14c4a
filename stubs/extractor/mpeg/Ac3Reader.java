// Stand-in for the media library's Ac3Reader (moved to package extractor.mpeg), the reader of AC-3
// audio elementary streams. It creates the stream's track (audio/ac3) and drops the payload: no
// sample is put out.
package extractor.mpeg;

import extractor.ExtractorOutput;

public final class Ac3Reader extends TrackOnlyReader {

  public Ac3Reader() {
    super(ExtractorOutput.TRACK_TYPE_AUDIO, "audio/ac3");
  }
}
