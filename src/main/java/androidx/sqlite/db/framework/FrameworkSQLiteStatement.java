/*
 * Wraps a platform SQLiteStatement as a SupportSQLiteStatement: the same delegate goes to the
 * superclass constructor and is also kept here, and both execute methods forward to it and return
 * its result unchanged.
 */
package androidx.sqlite.db.framework;

import android.database.sqlite.SQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

public final class FrameworkSQLiteStatement extends FrameworkSQLiteProgram implements SupportSQLiteStatement {
    public FrameworkSQLiteStatement(SQLiteStatement delegate) {
        super(delegate);
        this.statement = delegate;
    }

    @Override
    public int executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }

    @Override
    public long executeInsert() {
        return statement.executeInsert();
    }

    private final SQLiteStatement statement;

}
