// Stand-in for the media library's ExtractorsFactory (moved to package extractor).
package extractor;

public interface ExtractorsFactory {
  Extractor[] createExtractors();
}
