// Stand-in for an obfuscated media library exception type (Z.d_2.a_2) that the moved extractor code
// names in its throws clauses (extractor.mpeg.PsExtractor, PsTimestampReader). It stands in the
// same place of the throws list as media.MediaDecoder.DecoderException in
// app.extractor.PngExtractor, so it is that type under its obfuscated name.
package Z;

public final class d_2 {
    private d_2() {
    }

    public static class a_2 extends media.MediaDecoder.DecoderException {
    }
}
