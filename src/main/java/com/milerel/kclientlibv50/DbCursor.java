package com.milerel.kclientlibv50;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Reads the results of a query on the project's own tables, one row at a time.
 */
public class DbCursor {
    SQLiteDatabase database;
    Cursor cursor = null;
    public String lastError = "";

    public DbCursor(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Closes the previous result and runs the query; false with lastError on an SQL error.
     */
    public boolean executeQuery(String sql) {
        // Only one Cursor is open per DbCursor; the previous one is closed even when the new query
        // fails.
        close();
        try {
            cursor = database.rawQuery(sql, null);
            // On an empty result this leaves the cursor on no row, and isEof is true at once.
            cursor.moveToFirst();
            return true;
        } catch (Exception e) {
            lastError = e.getMessage();
            return false;
        }
    }

    public int getRowCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    public void moveFirst() {
        if (cursor != null) {
            cursor.moveToFirst();
        }
    }

    public boolean isEof() {
        return cursor == null || cursor.isAfterLast();
    }

    public void moveNext() {
        cursor.moveToNext();
    }

    /**
     * Column i of the current row; "" for NULL, a REAL in full.
     */
    public String getString(int i) {
        // FLOAT is checked first; a NULL column has its own type and falls through to "".
        if (cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
            return CDadosCarregados.numberText(cursor.getDouble(i));
        }
        return cursor.isNull(i) ? "" : cursor.getString(i);
    }

    public void close() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }
}
