package com.milerel.kclientlibv50;

/**
 * A connection to the database that holds a data table. All data tables are in the project
 * database, which SQLite pages with LIMIT and OFFSET.
 */
public class DbRecordSet {
    public boolean quoteNames = false;
    /**
     * A SQL Server hint that SQLite lacks.
     */
    public boolean noLock = false;
    public String tablePrefix = "";
    public boolean pagedQueries = true;
    public String lastError = "";
    DbCursor cursor = null;

    /**
     * True while the project database is open.
     */
    public boolean open(String prefix, String tableName, String tableId, boolean flag) {
        // Every other method needs a successful open first; before it, cursor is null.
        if (CDadosCarregados.database == null || !CDadosCarregados.database.isOpen()) {
            lastError = "The project database is not open!";
            return false;
        }
        // Each open gives a fresh DbCursor over the shared project database.
        cursor = new DbCursor(CDadosCarregados.database);
        return true;
    }

    public boolean Execute(String sql) {
        if (!cursor.executeQuery(sql)) {
            lastError = cursor.lastError;
            return false;
        }
        return true;
    }

    public int GetRecordCount() {
        return cursor.getRowCount();
    }

    public void MoveFirst() {
        cursor.moveFirst();
    }

    public boolean IsEOF() {
        return cursor.isEof();
    }

    public void MoveNext() {
        cursor.moveNext();
    }

    public String GetFieldValueString(int i) {
        return cursor.getString(i);
    }

    public void FreeConnection() {
        if (cursor != null) {
            // Closes only the query result; the shared project database stays open for the other
            // forms.
            cursor.close();
        }
    }
}
