// Stand-in for the media library's TsPayloadReader (moved to package mpeg), of which the code uses
// only the nested TrackIdGenerator: hands out the track ids firstTrackId, firstTrackId +
// trackIdIncrement, ...
package mpeg;

public interface TsPayloadReader {

  final class TrackIdGenerator {
    private static final int ID_UNSET = Integer.MIN_VALUE;

    private final int firstTrackId;
    private final int trackIdIncrement;
    private int trackId;

    public TrackIdGenerator(int firstTrackId, int trackIdIncrement) {
      this.firstTrackId = firstTrackId;
      this.trackIdIncrement = trackIdIncrement;
      trackId = ID_UNSET;
    }

    /** Moves on to the next id. */
    public void generateNewId() {
      trackId = trackId == ID_UNSET ? firstTrackId : trackId + trackIdIncrement;
    }

    /** The current id; generateNewId must have been called first. */
    public int getTrackId() {
      if (trackId == ID_UNSET) {
        throw new IllegalStateException("generateNewId() must be called before getTrackId()");
      }
      return trackId;
    }
  }
}
