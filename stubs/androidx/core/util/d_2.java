// Stand-in for androidx.core.util.d_2, a shrunk (obfuscated) class name that the code uses only as
// the element type of a Firebase database model list; an empty model class.
package androidx.core.util;

public class d_2 {
}
