// Stand-in for the moved androidx.sqlite SupportSQLiteStatement (obfuscated as g1.k_2):
// i() executes an update/delete and returns the rows changed, G() executes an insert and returns
// the new row id.
package g1;

import androidx.sqlite.db.SupportSQLiteProgram;

public interface k_2 extends SupportSQLiteProgram {
    int i();

    long G();
}
