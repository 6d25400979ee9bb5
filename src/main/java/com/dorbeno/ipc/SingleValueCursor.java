package com.dorbeno.ipc;

import android.database.MatrixCursor;

/**
 * A cursor with a single row holding a single value in the given column.
 *
 */
public final class SingleValueCursor extends MatrixCursor {
    /**
     * One column name and one row value, so the lengths match as MatrixCursor requires.
     */
    public SingleValueCursor(String columnName, Object value) {
        super(new String[] { columnName });
        addRow(new Object[] { value });
    }
}
