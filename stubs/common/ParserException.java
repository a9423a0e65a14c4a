// Stand-in for the media library's ParserException (moved to package common): media data could
// not be parsed.
package common;

import java.io.IOException;

public class ParserException extends IOException {
}
