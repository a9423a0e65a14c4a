// Stand-in for an obfuscated media library exception type (Z.a_2.a_3) that the moved extractor code
// names in its throws clauses (extractor.mpeg.PsExtractor, PsTimestampReader). It stands in the
// same place of the throws list as media.MediaProcessor.ProcessorException in
// app.extractor.PngExtractor, so it is that type under its obfuscated name.
package Z;

public final class a_2 {
    private a_2() {
    }

    public static class a_3 extends media.MediaProcessor.ProcessorException {
    }
}
