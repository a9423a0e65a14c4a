// Stand-in for androidx.sqlite.db.SupportSQLiteOpenHelper (AndroidX SQLite library), with its
// nested Callback (a_2), Configuration (b_2) and Factory (c_2), under the names the code uses.
package androidx.sqlite.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.Closeable;

public interface SupportSQLiteOpenHelper extends Closeable {

    /** Callback: the schema version, and what to do when the database is created or upgraded. */
    abstract class a_2 {
        public final int a;

        public a_2(int version) {
            this.a = version;
        }

        public abstract void onCreate(SQLiteDatabase db);

        public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    /** Configuration: context, database name, callback, and the two file options. */
    final class b_2 {
        public final Context a;
        public final String b;
        public final a_2 c;
        public final boolean d;
        public final boolean e;

        public b_2(Context context, String name, a_2 callback, boolean useNoBackupDirectory,
                boolean allowDataLossOnRecovery) {
            this.a = context;
            this.b = name;
            this.c = callback;
            this.d = useNoBackupDirectory;
            this.e = allowDataLossOnRecovery;
        }
    }

    /** Factory: makes an open helper for a configuration. */
    interface c_2 {
        SupportSQLiteOpenHelper a(b_2 configuration);
    }
}
