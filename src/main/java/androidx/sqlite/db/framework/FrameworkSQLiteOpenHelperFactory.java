package androidx.sqlite.db.framework;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

public final class FrameworkSQLiteOpenHelperFactory implements SupportSQLiteOpenHelper.Factory {
    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        // Fields are passed by position, so their order must match the FrameworkSQLiteOpenHelper constructor.
        return new FrameworkSQLiteOpenHelper(
                configuration.context, configuration.name,
                configuration.callback, configuration.useNoBackupDirectory, configuration.allowDataLossOnRecovery
        );
    }
}
