// Stand-in for the media library's ExtractorOutput (moved to package extractor): receives an
// extractor's tracks and its seek map.
package extractor;

public interface ExtractorOutput {

  int TRACK_TYPE_AUDIO = 1;
  int TRACK_TYPE_VIDEO = 2;
  int TRACK_TYPE_IMAGE = 4;

  /** The output of the track with this id, created on the first call. */
  TrackOutput track(int id, int type);

  /** All tracks have been created. */
  void endTracks();

  void seekMap(SeekMap seekMap);
}
