// Stand-in for a media library exception type that the moved extractor code names in its throws
// clauses (app.extractor.PngExtractor): media data could not be parsed.
package media;

import java.io.IOException;

public class MediaParseException extends IOException {
}
