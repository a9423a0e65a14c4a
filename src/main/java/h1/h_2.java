package h1;

import android.database.sqlite.SQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.sqlite.db.framework.FrameworkSQLiteProgram;

public final class h_2 extends FrameworkSQLiteProgram implements SupportSQLiteStatement {
    public h_2(SQLiteStatement delegate) {
        super(delegate);
        // Keeps the same delegate with its narrower type, so the execute calls need no cast.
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
