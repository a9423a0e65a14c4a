// Stand-in for a media library exception type that the moved extractor code names in its throws
// clauses (app.extractor.PngExtractor): a decoder failed.
package media;

import java.io.IOException;

public final class MediaDecoder {
    private MediaDecoder() {
    }

    public static class DecoderException extends IOException {
    }
}
