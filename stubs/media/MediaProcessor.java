// Stand-in for a media library exception type that the moved extractor code names in its throws
// clauses (app.extractor.PngExtractor): a media processor failed.
package media;

import java.io.IOException;

public final class MediaProcessor {
    private MediaProcessor() {
    }

    public static class ProcessorException extends IOException {
    }
}
