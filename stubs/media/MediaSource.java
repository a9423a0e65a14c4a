// Stand-in for a media library exception type that the moved extractor code names in its throws
// clauses (app.extractor.PngExtractor): a media source failed.
package media;

import java.io.IOException;

public final class MediaSource {
    private MediaSource() {
    }

    public static class SourceException extends IOException {
    }
}
