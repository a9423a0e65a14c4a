// Stand-in for androidx.sqlite.db.framework.FrameworkSQLiteOpenHelper (AndroidX SQLite library,
// the class that FrameworkSQLiteOpenHelperFactory makes): wraps
// android.database.sqlite.SQLiteOpenHelper, handing creation and upgrades to the callback. With
// useNoBackupDirectory the file goes to the no-backup folder.
// allowDataLossOnRecovery has no effect: the framework helper has no recovery step.
package androidx.sqlite.db.framework;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

public final class FrameworkSQLiteOpenHelper implements SupportSQLiteOpenHelper {
    private final SQLiteOpenHelper delegate;

    public FrameworkSQLiteOpenHelper(Context context, String name, final SupportSQLiteOpenHelper.Callback callback, boolean useNoBackupDirectory,
            boolean allowDataLossOnRecovery) {
        String path = name;
        if (name != null && useNoBackupDirectory) {
            path = new File(context.getNoBackupFilesDir(), name).getAbsolutePath();
        }
        this.delegate = new SQLiteOpenHelper(context, path, null, callback.version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                callback.onCreate(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                callback.onUpgrade(db, oldVersion, newVersion);
            }
        };
    }

    @Override
    public void close() {
        delegate.close();
    }
}
