// Stand-in for the media library's SeekMap (moved to package extractor): whether, and over how long
// a duration, a stream can be seeked.
package extractor;

public interface SeekMap {

  boolean isSeekable();

  /** The duration in microseconds, or TIME_UNSET (-9223372036854775807) if it is not known. */
  long getDurationUs();

  /** A stream that cannot be seeked. */
  class Unseekable implements SeekMap {
    private final long durationUs;

    public Unseekable(long durationUs) {
      this.durationUs = durationUs;
    }

    @Override
    public boolean isSeekable() {
      return false;
    }

    @Override
    public long getDurationUs() {
      return durationUs;
    }
  }
}
