/*
 * Robolectric tests that drive a ListTableControl opened through Forms.start and check what
 * loadData, getCellValue, formatCell, the row editing calls, the find calls and the cell colour
 * calls return. Most tests first empty MFPTD and then add their own Forms.column rows, so each
 * test sets the table's columns itself. Some tests also create and fill their own SQLite tables.
 * Static state on CDadosCarregados (variables, dataVersion, backgroundLoaders, the database) is
 * shared with the table, so tests set it before the loadData call that has to see it. Loads meant
 * for a worker thread run through Forms.onWorker.
 */
package com.milerel.kclientlibv50;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Loading, totals, cell display, editing, searching and cell colours of the table (field 2).
 */
@RunWith(RobolectricTestRunner.class)
public class TableDataTest {
    /**
     * Empties MFPTD, the table the columns are read from (changing PTDSCI there changes what a
     * column loads), so the test's own Forms.column rows are what define the columns.
     */
    static final String NO_COLUMNS = "DELETE FROM MFPTD";

    /**
     * Joins the values of one column over all rows, each followed by ';', so a whole column can be
     * compared as one string; rows Pears and Apples give "Pears;Apples;", and an empty table gives
     * "".
     */
    static String column(ListTableControl table, int col) {
        StringBuilder text = new StringBuilder();
        for (int row = 0; row < table.getRowCount(); row++) {
            text.append(table.getCellValue(row, col)).append(';');
        }
        return text.toString();
    }

    @Test
    public void loadsTheQueryOfItsColumnsOverJoinedTablesWithWhereAndOrder() throws Exception {
        // Two ORDERS columns and two COLORS columns; the extra pair of rows gives ORDERS.NAME and
        // COLORS.FRUIT a PTDPAR of 1, and the test then expects three joined rows, each with the
        // colour of its fruit.
        ListTableControl table = Forms.start(NO_COLUMNS, "CREATE TABLE COLORS (FRUIT TEXT, COLOR TEXT)",
                "INSERT INTO COLORS VALUES ('Plums', 'blue'), ('Apples', 'red'), ('Pears', 'green')",
                Forms.column(1, "ORDERS", "NAME", "", ""), Forms.column(2, "COLORS", "COLOR", "", ""),
                Forms.column(1, "ORDERS", "NAME", ", PTDPAR", ", 1"), Forms.column(2, "COLORS", "FRUIT", ", PTDPAR", ", 1")).table;
        assertEquals(3, table.getRowCount());
        assertEquals("green", table.getCellValue(table.findRowByText(0, 0, true, "Pears"), 1));
        // Gives variable V7 the value "2" so the where expression below can read it.
        CDadosCarregados.setVariable(null, null, 7, "2", false, false, "");
        // With the default queryVersion, where and order are expressions that evaluate to SQL
        // text, so the literal parts are quoted and joined with V7, which should give ORDERS.QTY >
        // 2.
        table.whereExpr = "\"ORDERS.QTY > \" + V7";
        table.orderExpr = "\"ORDERS.NAME DESC\"";
        // loadData returns "" on success and an error text otherwise.
        assertEquals("", table.loadData(0));
        assertEquals("Pears;Apples;", column(table, 0));
        assertEquals("green;red;", column(table, 1));
        // With queryVersion "2.4", where and order are raw SQL, and [V7] takes the variable's
        // value; the names then come back in ascending order.
        table.queryVersion = "2.4";
        table.whereExpr = "ORDERS.QTY > [V7]";
        table.orderExpr = "ORDERS.NAME";
        table.loadData(0);
        assertEquals("Apples;Pears;", column(table, 0));
        // A where text that starts with Order By is expected to act only as the ordering, so no
        // row is filtered out and all three come back by quantity.
        table.whereExpr = "Order By ORDERS.QTY";
        table.orderExpr = "";
        table.loadData(0);
        assertEquals("Plums;Apples;Pears;", column(table, 0));
        table.queryVersion = "";
        // Back in expression mode, an unknown column makes the query fail, and the returned text
        // starts with the fixed message followed by CRLF.
        table.whereExpr = "\"NOPE > 1\"";
        assertTrue(table.loadData(0).startsWith("Error executing query!\r\n"));
    }

    @Test
    public void loadsACustomQueryWhoseColumnsPtdindPicks() throws Exception {
        // Neither column names a table or field; PTDIND picks a column of the custom query
        // instead, so column 1 shows the query's second column (NAME) and column 2 its first
        // (PRICE), with PTDRND '1'.
        FormActivity form = Forms.start(NO_COLUMNS, Forms.column(1, "", "", ", PTDIND", ", 2"),
                Forms.column(2, "", "", ", PTDIND, PTDIPT, PTDRND", ", 1, 2, '1'"));
        ListTableControl table = Forms.table(form, t -> {
            // dataSourceMode 3 runs customQuery, itself an expression that evaluates to the SQL
            // text, instead of a query built from the columns.
            t.dataSourceMode = 3;
            t.customQuery = "\"Select PRICE, NAME From ORDERS Where QTY > \" + 2 + \" Order By NAME\"";
        });
        assertEquals("Apples;Pears;", column(table, 0));
        assertEquals("2.3", table.formatCell(1, 1, table.getCellValue(1, 1)));
    }

    @Test
    public void loadsPagesInTheForegroundInTheBackgroundAndAtTheEnd() throws Exception {
        ListTableControl table = Forms.start(NO_COLUMNS, "CREATE TABLE BIG (N INTEGER)",
                "WITH RECURSIVE S(I) AS (SELECT 1 UNION ALL SELECT I + 1 FROM S WHERE I < 450) INSERT INTO BIG SELECT I FROM S",
                Forms.column(1, "BIG", "N", ", PTDIPT", ", 2")).table;
        // The foreground load (mode 0) reads all 450 rows.
        assertEquals(450, table.getRowCount());
        assertEquals("450", table.getCellValue(449, 0));
        // loadData(1) is also expected to return "" when it runs on a worker thread; the find that
        // follows, on the worker too, sees value 450 at index 449.
        assertEquals("", Forms.onWorker(() -> table.loadData(1)));
        assertEquals(449, (int) Forms.onWorker(() -> table.findRowByNumber(0, 0, 450)));
        Forms.onWorker(() -> table.loadData(1));
        assertEquals("440", Forms.onWorker(() -> table.getCellValue(439, 0)));
        assertEquals(450, (int) Forms.onWorker(() -> table.getRowCount()));
        // Once the worker loads end, the counter of running background loaders must be back to 0.
        assertEquals(0, CDadosCarregados.backgroundLoaders.get());
        // Mode 3 also returns "", and the left list's adapter then counts all 450 rows.
        assertEquals("", table.loadData(3));
        assertEquals(450, table.listLeft.getAdapter().getCount());
    }

    @Test
    public void addsABlankRowThenTheTotalsOfEachCode() throws Exception {
        // T holds 4, 2 and 9. Columns 1 to 5 have PTDCAL 2 to 6, column 6 has PTDCAL 7 with
        // caption 'Total', and column 7 adds separators and a " kg" suffix.
        ListTableControl table = Forms.start(NO_COLUMNS, "CREATE TABLE T (V REAL)", "INSERT INTO T VALUES (4), (2), (9)",
                Forms.column(1, "T", "V", ", PTDIPT, PTDCAL, PTDRND", ", 2, 2, '2'"),
                Forms.column(2, "T", "V", ", PTDIPT, PTDCAL, PTDRND", ", 2, 3, '2'"),
                Forms.column(3, "T", "V", ", PTDIPT, PTDCAL, PTDRND", ", 2, 4, '0'"),
                Forms.column(4, "T", "V", ", PTDIPT, PTDCAL, PTDRND", ", 2, 5, '0'"),
                Forms.column(5, "T", "V", ", PTDIPT, PTDCAL, PTDRND", ", 2, 6, '0'"),
                Forms.column(6, "T", "V", ", PTDCAL, PTDCAT", ", 7, 'Total'"),
                Forms.column(7, "T", "V", ", PTDIPT, PTDCAL, PTDRND, PTDTSP, PTDDSP, PTDSFX", ", 2, 2, '2', '\".\"', '\",\"', '\" kg\"'")).table;
        // Three data rows, then one blank row and one totals row, make five.
        assertEquals(5, table.getRowCount());
        // Worked from 4, 2 and 9: sum 15.00, average 15 / 3 = 5.00, count 3, minimum 2, maximum 9,
        // and the caption text for code 7.
        String[] totals = {"15.00", "5.00", "3", "2", "9", "Total"};
        for (int col = 0; col < totals.length; col++) {
            // Row 3 is the blank separator, so every column formats to "".
            assertEquals("", table.formatCell(3, col, table.getCellValue(3, col)));
            assertEquals(totals[col], table.formatCell(4, col, table.getCellValue(4, col)));
        }
        CDadosCarregados.database.execSQL("UPDATE T SET V = 12345.67 WHERE V = 4");
        CDadosCarregados.database.execSQL("UPDATE T SET V = 1234567.5 WHERE V = 2");
        // Reloads so that the totals row is worked out again from the changed values.
        table.loadData(0);
        // With "." for thousands and "," for decimals, 12345.67 shows as 12.345,67 kg, and the
        // total 12345.67 + 1234567.5 + 9 = 1246922.17 shows as 1.246.922,17 kg.
        String[] shown = {"12.345,67 kg", "1.234.567,50 kg", "9,00 kg", "", "1.246.922,17 kg"};
        for (int row = 0; row < shown.length; row++) {
            assertEquals(shown[row], table.formatCell(row, 6, table.getCellValue(row, 6)));
        }
    }

    @Test
    public void formatsNumbersDatesTimesAndTexts() throws Exception {
        // Eleven columns, each one set up for one formatting option; every case below hands
        // formatCell its own raw value instead of a loaded one.
        ListTableControl table = Forms.start(NO_COLUMNS,
                Forms.column(1, "ORDERS", "PRICE", ", PTDIPT, PTDRND, PTDTSP, PTDDSP", ", 2, '2', '\".\"', '\",\"'"),
                Forms.column(2, "ORDERS", "PRICE", ", PTDIPT", ", 2"),
                Forms.column(3, "ORDERS", "QTY", ", PTDIPT, PTDRND, PTDSGN", ", 9, '0', 2"),
                Forms.column(4, "ORDERS", "QTY", ", PTDIPT, PTDRND, PTDSGN", ", 2, '1', 3"),
                Forms.column(5, "ORDERS", "PRICE", ", PTDIPT, PTDRND, PTDTSP, PTDDSP", ", 2, '2', '\",\"', '\",\"'"),
                Forms.column(6, "ORDERS", "QTY", ", PTDIPT, PTDZCV, PTDSFX", ", 2, '\"none\"', '\" kg\"'"),
                Forms.column(7, "ORDERS", "QTY", ", PTDIPT, PTDRND, PTDRZS", ", 2, '0', 1"),
                Forms.column(8, "ORDERS", "SOLD", ", PTDIPT, PTDMKV, PTDMSK", ", 3, 'DD-MM-YYYY', 'DD/MM/YY'"),
                Forms.column(9, "ORDERS", "SOLD", ", PTDIPT, PTDMKV, PTDMSK", ", 4, 'HH.NN', 'HH:NN'"),
                Forms.column(10, "ORDERS", "SOLD", ", PTDIPT, PTDMKV, PTDMSK", ", 8, 'YYYYMMDDHHNNSS', 'DD/MM/YYYY HH:NN:SS'"),
                Forms.column(11, "ORDERS", "NAME", ", PTDMXL", ", '3'")).table;
        // Each case is column index, raw value, expected text. PTDSGN 2 adds "+" only to
        // positives, PTDSGN 3 drops the sign (-5 becomes 5.0), PTDZCV shows "none" for zero,
        // PTDRZS pads 42 to 12 digits, PTDMKV to PTDMSK turns 20260105 into 05/01/26, and PTDMXL
        // '3' cuts Apples to App.
        String[][] cases = {{"0", "-1234567.5", "-1.234.567,50"}, {"0", "12", "12,00"}, {"1", "3.5", "3.5"}, {"2", "5", "+5"}, {"2", "-5", "-5"},
                {"3", "-5", "5.0"}, {"4", "1234.5", "1234,50"}, {"5", "0", "none"}, {"5", "2", "2 kg"}, {"6", "42", "000000000042"},
                {"7", "20260105", "05/01/26"}, {"8", "093000", "09:30"}, {"9", "20260105093000", "05/01/2026 09:30:00"}, {"10", "Apples", "App"}};
        for (String[] c : cases) {
            // The raw value is the assertion message, so a failure names the input that broke.
            assertEquals(c[1], c[2], table.formatCell(0, Integer.parseInt(c[0]), c[1]));
        }
    }

    @Test
    public void insertsDeletesAndSetsRows() throws Exception {
        ListTableControl table = Forms.start(NO_COLUMNS, Forms.column(1, "ORDERS", "NAME", "", ""),
                Forms.column(2, "ORDERS", "SOLD", ", PTDIPT, PTDMKV", ", 3, 'DD-MM-YYYY'")).table;
        // Receives the index where insertRow placed the row; -1 is only its starting value.
        IntHolder at = new IntHolder(-1);
        assertEquals("", table.insertRow(1, true, at));
        assertEquals(1, at.value);
        // The new row sits at index 1, between Apples and Pears.
        assertTrue(table.setCellValue(1, 0, "Figs", true, false));
        // The date goes in as YYYYMMDD and reads back in the column's DD-MM-YYYY mask.
        assertTrue(table.setCellValue(1, 1, "20261224", true, false));
        assertEquals("24-12-2026", table.getCellValue(1, 1));
        assertEquals("Apples;Figs;Pears;Plums;", column(table, 0));
        // Index -1 appends, so the row lands at 4, after the three starting rows and Figs.
        table.insertRow(-1, true, at);
        assertEquals(4, at.value);
        table.deleteRow(0);
        // Deleting row 0 drops Apples, and the blank appended row shows as an empty entry before
        // the last ';'.
        assertEquals("Figs;Pears;Plums;;", column(table, 0));
        assertEquals(4, table.listLeft.getAdapter().getCount());
        // Only rows 0 to 3 are left, so writing row 4 fails and returns false.
        assertFalse(table.setCellValue(4, 0, "x", false, false));
        // deleteRow(-1) removes every row.
        table.deleteRow(-1);
        assertEquals(0, table.getRowCount());
        // 300 appends with the second argument false must each succeed, and the last of them must
        // still be writable and counted by the adapter.
        for (int i = 0; i < 300; i++) {
            assertEquals("", table.insertRow(-1, false, at));
        }
        assertTrue(table.setCellValue(299, 0, "Last", false, false));
        assertEquals("Last", table.getCellValue(299, 0));
        assertNotNull(table.listLeft.getAdapter());
        assertEquals(300, table.listLeft.getAdapter().getCount());
    }

    @Test
    public void findsRowsByTextWithMasksAndByNumber() throws Exception {
        // The form's own columns and ORDERS rows, with no MFPTD changes.
        ListTableControl table = Forms.start().table;
        // The exact search (true) is case-sensitive here, so "pears" misses Pears, while the loose
        // one finds it at row 1.
        assertEquals(-1, table.findRowByText(0, 0, true, "pears"));
        assertEquals(1, table.findRowByText(0, 0, false, "pears"));
        // Starting the search at row 2 skips Pears at row 1.
        assertEquals(-1, table.findRowByText(2, 0, false, "pears"));
        // Column 3 is the date column; text in its display form is found at row 2.
        assertEquals(2, table.findRowByText(0, 3, true, "2026-03-15"));
        assertEquals(2, table.findRowByNumber(0, 1, 2));
        assertEquals(-1, table.findRowByNumber(0, 1, 7));
        // Column index 4 finds nothing, either by text or by number.
        assertEquals(-1, table.findRowByText(0, 4, true, "Apples"));
        assertEquals(-1, table.findRowByNumber(0, 4, 3));
    }

    @Test
    public void setsAndReadsCellColoursOnAMultiRowTable() throws Exception {
        FormActivity form = Forms.start();
        // Before setMultiRow, the default table rejects cell colours.
        assertFalse(form.table.setCellColors(0, 0, true, Color.RED, false, 0, true));
        // Striped layout: the tests expect even rows to get Color.WHITE and odd rows Color.LTGRAY,
        // unless a colour has been set.
        ListTableControl table = Forms.table(form, t -> t.setMultiRow(true, false, 0, 0, false, Color.WHITE, Color.LTGRAY, Color.BLUE, Color.BLACK, 1, true, true, false, 0));
        IntHolder back = new IntHolder(0);
        IntHolder fore = new IntHolder(0);
        assertTrue(table.getCellColors(1, 0, back, fore));
        assertEquals(Color.LTGRAY, back.value);
        // With no colour set, the foreground is the table's textColor parsed through
        // CUtil.ParseColor.
        assertEquals(CUtil.ParseColor(table.textColor, ""), fore.value);
        // A null foreground holder is accepted when only the back colour is wanted.
        table.getCellColors(2, 0, back, null);
        assertEquals(Color.WHITE, back.value);
        // Sets cell (1, 2); column -1 below covers a whole row, and row -1 with column -1 covers
        // every cell.
        assertTrue(table.setCellColors(1, 2, true, Color.RED, true, Color.YELLOW, true));
        assertTrue(table.setCellColors(0, -1, true, Color.GREEN, false, 0, true));
        // Sets only the foreground, so CYAN replaces the YELLOW of cell (1, 2) while every back
        // colour stays.
        assertTrue(table.setCellColors(-1, -1, false, 0, true, Color.CYAN, true));
        // Row 5 is past the three rows, so this returns false.
        assertFalse(table.setCellColors(5, 0, true, Color.RED, false, 0, true));
        int[][] expected = {{Color.GREEN, Color.GREEN, Color.GREEN}, {Color.LTGRAY, Color.LTGRAY, Color.RED}, {Color.WHITE, Color.WHITE, Color.WHITE}};
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                table.getCellColors(row, col, back, fore);
                assertEquals(expected[row][col], back.value);
                assertEquals(Color.CYAN, fore.value);
            }
        }
        // Lets the list lay out its rows, so the drawn cell can be checked against getCellColors.
        Forms.idle();
        TextView cell = (TextView) ((ViewGroup) table.listLeft.getChildAt(1)).getChildAt(2);
        assertEquals(Color.RED, ((ColorDrawable) cell.getBackground()).getColor());
        assertEquals(Color.CYAN, cell.getCurrentTextColor());
    }

    @Test
    public void aNewDataVersionRebuildsTheQueryAndAClosedDatabaseGivesItsError() throws Exception {
        ListTableControl table = Forms.start().table;
        // Points column 2 at PRICE, yet the next load still shows the old QTY value 5: the built
        // query is kept until dataVersion changes.
        CDadosCarregados.database.execSQL("UPDATE MFPTD SET PTDSCI = 'PRICE' WHERE PTDORD = 2");
        table.loadData(0);
        assertEquals("5", table.getCellValue(1, 1));
        CDadosCarregados.dataVersion = "reloaded";
        table.loadData(0);
        assertEquals("2.25", table.getCellValue(1, 1));
        CDadosCarregados.dataVersion = "closed";
        // With dataVersion changed again and the database closed, reading the columns fails, and
        // loadData returns that message.
        CDadosCarregados.database.close();
        assertTrue(table.loadData(0).startsWith("Error reading the columns from the ListView!\r\n"));
    }

    @Test
    public void aNewLoadStopsTheBackgroundLoadFirst() throws Exception {
        ListTableControl table = Forms.start(NO_COLUMNS, "CREATE TABLE BIG (N INTEGER)",
                "WITH RECURSIVE S(I) AS (SELECT 1 UNION ALL SELECT I + 1 FROM S WHERE I < 450) INSERT INTO BIG SELECT I FROM S",
                Forms.column(1, "BIG", "N", ", PTDIPT", ", 2")).table;
        // Both loads run on the same worker; the foreground load must first stop the background
        // one, so loading ends false and the rows come back complete and in order.
        assertEquals("", Forms.onWorker(() -> table.loadData(1) + table.loadData(0)));
        assertFalse(table.loading);
        assertEquals(450, table.getRowCount());
        // The first six characters, "1;2;3;", check that the rows start from the first value.
        assertEquals("1;2;3;", column(table, 0).substring(0, 6));
        assertEquals(450, table.listLeft.getAdapter().getCount());
    }

    @Test
    public void editedRowsTakeTheirCellColoursAlong() throws Exception {
        FormActivity form = Forms.start();
        ListTableControl table = Forms.table(form, t -> t.setMultiRow(true, false, 0, 0, false, Color.WHITE, Color.LTGRAY, Color.BLUE, Color.BLACK, 1, true, true, false, 0));
        // Gives row 1, column 0, its own colours.
        table.setCellColors(1, 0, true, Color.RED, true, Color.YELLOW, false);
        IntHolder at = new IntHolder(-1);
        // Inserting at 0 moves the coloured row to index 2, and its colours go with it, while the
        // new row 0 takes the plain WHITE stripe.
        table.insertRow(0, false, at);
        IntHolder back = new IntHolder(0);
        IntHolder fore = new IntHolder(0);
        table.getCellColors(2, 0, back, fore);
        assertEquals(Color.RED, back.value);
        assertEquals(Color.YELLOW, fore.value);
        table.getCellColors(0, 0, back, fore);
        assertEquals(Color.WHITE, back.value);
        table.deleteRow(0);
        // The two deletes remove the inserted row and Apples, so Pears moves to row 0 and keeps
        // RED, while row 1 goes back to the LTGRAY stripe.
        table.deleteRow(0);
        assertEquals("Pears", table.getCellValue(0, 0));
        table.getCellColors(0, 0, back, null);
        assertEquals(Color.RED, back.value);
        table.getCellColors(1, 0, back, null);
        assertEquals(Color.LTGRAY, back.value);
    }
}
