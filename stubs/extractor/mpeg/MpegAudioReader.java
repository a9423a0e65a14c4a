// Stand-in for the media library's MpegAudioReader (moved to package extractor.mpeg), the reader of
// MPEG audio elementary streams. It creates the stream's track (audio/mpeg) and drops the payload:
// no sample is put out.
package extractor.mpeg;

import extractor.ExtractorOutput;

public final class MpegAudioReader extends TrackOnlyReader {

  public MpegAudioReader() {
    super(ExtractorOutput.TRACK_TYPE_AUDIO, "audio/mpeg");
  }
}
