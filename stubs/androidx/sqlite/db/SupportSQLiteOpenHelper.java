// Stand-in for androidx.sqlite.db.SupportSQLiteOpenHelper (AndroidX SQLite library), with its
// nested Callback, Configuration and Factory.
package androidx.sqlite.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.Closeable;

public interface SupportSQLiteOpenHelper extends Closeable {

    /** The schema version, and what to do when the database is created or upgraded. */
    abstract class Callback {
        public final int version;

        public Callback(int version) {
            this.version = version;
        }

        public abstract void onCreate(SQLiteDatabase db);

        public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    /** The context, database name, callback, and the two file options. */
    final class Configuration {
        public final Context context;
        public final String name;
        public final Callback callback;
        public final boolean useNoBackupDirectory;
        public final boolean allowDataLossOnRecovery;

        public Configuration(Context context, String name, Callback callback, boolean useNoBackupDirectory,
                boolean allowDataLossOnRecovery) {
            this.context = context;
            this.name = name;
            this.callback = callback;
            this.useNoBackupDirectory = useNoBackupDirectory;
            this.allowDataLossOnRecovery = allowDataLossOnRecovery;
        }
    }

    /** Makes an open helper for a configuration. */
    interface Factory {
        SupportSQLiteOpenHelper create(Configuration configuration);
    }
}
