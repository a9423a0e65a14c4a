// Stand-in for an obfuscated media library exception type (Z.y_2.a_2) that the moved extractor code
// names in its throws clauses (extractor.mpeg.PsExtractor, PsTimestampReader). It stands in the
// same place of the throws list as media.MediaDataSource.DataSourceException in
// app.extractor.PngExtractor, so it is that type under its obfuscated name.
package Z;

public final class y_2 {
    private y_2() {
    }

    public static class a_2 extends media.MediaDataSource.DataSourceException {
    }
}
