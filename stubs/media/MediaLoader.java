// Stand-in for a media library exception type that the moved extractor code names in its throws
// clauses (app.extractor.PngExtractor): a loader failed.
package media;

import java.io.IOException;

public final class MediaLoader {
    private MediaLoader() {
    }

    public static class LoaderException extends IOException {
    }
}
