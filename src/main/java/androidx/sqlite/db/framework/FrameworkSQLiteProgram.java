/*
 * Adapts Android's SQLiteProgram to the SupportSQLiteProgram interface by holding it in one final
 * field. FrameworkSQLiteStatement passes the same delegate up, so binds made through either type
 * reach the same framework program.
 */
package androidx.sqlite.db.framework;

import android.database.sqlite.SQLiteProgram;

import androidx.sqlite.db.SupportSQLiteProgram;

/**
 * Each bind goes straight to the wrapped SQLiteProgram. Indexes are one-based, and close also
 * closes the wrapped program.
 */
public class FrameworkSQLiteProgram implements SupportSQLiteProgram {
    public FrameworkSQLiteProgram(SQLiteProgram delegate) {
        this.delegate = delegate;
    }

    @Override
    public void bindNull(int index) {
        delegate.bindNull(index);
    }

    @Override
    public void bindLong(int index, long value) {
        delegate.bindLong(index, value);
    }

    @Override
    public void bindDouble(int index, double value) {
        delegate.bindDouble(index, value);
    }

    @Override
    public void bindString(int index, String value) {
        // A null value must go through bindNull, because the framework's bindString rejects null
        // with an IllegalArgumentException.
        delegate.bindString(index, value);
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        delegate.bindBlob(index, value);
    }

    @Override
    public void close() {
        delegate.close();
    }

    /**
     * It is set once in the constructor and shared with the subclass's narrower statement field.
     */
    private final SQLiteProgram delegate;

}
