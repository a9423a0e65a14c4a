package h1;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

public final class f_2 implements SupportSQLiteOpenHelper.Factory {
    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        // Fields are passed by position, so their order must match the d_2 constructor.
        return new d_2(
                configuration.context, configuration.name,
                configuration.callback, configuration.useNoBackupDirectory, configuration.allowDataLossOnRecovery
        );
    }
}
