// Stand-in for an obfuscated media library exception type (Z.v_2.a_2) that the moved extractor code
// names in its throws clauses (extractor.mpeg.PsExtractor, PsTimestampReader). It stands in the
// same place of the throws list as media.MediaSource.SourceException in app.extractor.PngExtractor,
// so it is that type under its obfuscated name.
package Z;

public final class v_2 {
    private v_2() {
    }

    public static class a_2 extends media.MediaSource.SourceException {
    }
}
