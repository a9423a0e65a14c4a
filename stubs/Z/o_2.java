// Stand-in for an obfuscated media library exception type (Z.o_2.c_2) that the moved extractor code
// names in its throws clauses (extractor.mpeg.PsExtractor, PsTimestampReader). It stands in the
// same place of the throws list as media.MediaLoader.LoaderException in app.extractor.PngExtractor,
// so it is that type under its obfuscated name.
package Z;

public final class o_2 {
    private o_2() {
    }

    public static class c_2 extends media.MediaLoader.LoaderException {
    }
}
