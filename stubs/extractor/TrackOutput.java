// Stand-in for the media library's TrackOutput (moved to package extractor): receives one track's
// format and samples.
package extractor;

public interface TrackOutput {

  int FLAG_KEY_FRAME = 1;

  void format(String sampleMimeType);

  /** Appends bytes to the sample being written. */
  void sampleData(byte[] data, int offset, int length);

  /** Ends the sample: its time, flags and size (the last size bytes given to sampleData). */
  void sampleMetadata(long timeUs, int flags, int size);
}
