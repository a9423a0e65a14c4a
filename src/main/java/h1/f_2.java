package h1;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelper;

public final class f_2 implements SupportSQLiteOpenHelper.Factory {
    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        // Fields are passed by position, so their order must match the FrameworkSQLiteOpenHelper constructor.
        return new FrameworkSQLiteOpenHelper(
                configuration.context, configuration.name,
                configuration.callback, configuration.useNoBackupDirectory, configuration.allowDataLossOnRecovery
        );
    }
}
