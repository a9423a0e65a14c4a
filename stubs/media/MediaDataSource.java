// Stand-in for a media library exception type that the moved extractor code names in its throws
// clauses (app.extractor.PngExtractor): a data source failed to read.
package media;

import java.io.IOException;

public final class MediaDataSource {
    private MediaDataSource() {
    }

    public static class DataSourceException extends IOException {
    }
}
