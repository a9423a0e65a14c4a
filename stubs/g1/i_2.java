// Stand-in for the moved androidx.sqlite SupportSQLiteProgram (obfuscated as g1.i_2): the binds,
// under the names the code uses (Y null, Q long, k double, M string, S blob; indexes one-based).
package g1;

import java.io.Closeable;

public interface i_2 extends Closeable {
    void Y(int index);

    void Q(int index, long value);

    void k(int index, double value);

    void M(int index, String value);

    void S(int index, byte[] value);

    @Override
    void close();
}
