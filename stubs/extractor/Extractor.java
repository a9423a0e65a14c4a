// Stand-in for the media library's Extractor (moved to package extractor): pulls tracks, samples
// and a seek map out of a container read through an ExtractorInput.
package extractor;

import java.io.IOException;

public interface Extractor {

  /** Whether the input starts like this extractor's format. Moves only the peek position. */
  boolean sniff(ExtractorInput input) throws IOException;

  void init(ExtractorOutput output);

  /**
   * Reads on. Returns 0 to be called again, 1 after putting the byte position to go on from in
   * seekPosition, or -1 at the end of the input.
   */
  int read(ExtractorInput input, PositionHolder seekPosition) throws IOException;

  /** The input is about to go on from byte position, for media time timeUs. */
  void seek(long position, long timeUs);

  void release();
}
