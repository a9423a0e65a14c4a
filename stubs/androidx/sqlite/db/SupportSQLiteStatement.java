// Stand-in for androidx.sqlite.db.SupportSQLiteStatement (AndroidX SQLite library):
// executeUpdateDelete() executes an update/delete and returns the rows changed, executeInsert()
// executes an insert and returns the new row id.
package androidx.sqlite.db;

public interface SupportSQLiteStatement extends SupportSQLiteProgram {
    int executeUpdateDelete();

    long executeInsert();
}
