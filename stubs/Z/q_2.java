// Stand-in for an obfuscated media library exception type (Z.q_2) that the moved extractor code
// names in its throws clauses (extractor.mpeg.PsExtractor, PsTimestampReader). It stands in the
// same place of the throws list as media.MediaParseException in app.extractor.PngExtractor, so it
// is that type under its obfuscated name.
package Z;

public class q_2 extends media.MediaParseException {
}
