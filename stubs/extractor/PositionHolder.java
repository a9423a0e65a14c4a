// Stand-in for the media library's PositionHolder (moved to package extractor): where an
// Extractor asks the input to go on from.
package extractor;

public final class PositionHolder {
  public long position;
}
