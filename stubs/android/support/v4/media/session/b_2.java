// Stand-in for android.support.v4.media.session.b_2, a shrunk (obfuscated) helper left by the
// code shrinker; the code calls a(Object) only as a statement, and it does nothing.
package android.support.v4.media.session;

public final class b_2 {

    private b_2() {
    }

    public static void a(Object o) {
    }
}
