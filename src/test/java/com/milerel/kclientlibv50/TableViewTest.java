/*
 * Robolectric tests of what ListTableControl shows and how it reacts to the user: header buttons,
 * hidden and frozen columns, row taps and long presses, keys, column widths and layout setters.
 * Each test opens a form through Forms.start, sometimes with SQL that changes MFPTD or ORDERS
 * first, and rebuilds the table with other options through Forms.table. Events are checked by
 * reading the logged field events through Forms.events after ShadowLog.clear, so each count covers
 * only what happened since the clear. Touches go to the list views as MotionEvents, and the main
 * looper is idled where layout or a long press has to happen first.
 */
package com.milerel.kclientlibv50;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Columns, header buttons, selection, events, keys and layout of the table (field 2).
 */
@RunWith(RobolectricTestRunner.class)
public class TableViewTest {
    /**
     * Column 1 writes the selected row's value to variable 11 and list variable 12.
     */
    static final String TARGETS = "UPDATE MFPTD SET PTDVAR = 11, PTDLVR = 12 WHERE PTDORD = 1";
    /**
     * Column 4, the date column, writes to variable 13.
     */
    static final String DATE_TARGET = "UPDATE MFPTD SET PTDVAR = 13 WHERE PTDORD = 4";

    /**
     * Counts the cell views in one row view, which is how many columns that list shows.
     */
    static int cells(ScrollableListView list, int row) {
        return ((ViewGroup) list.getChildAt(row)).getChildCount();
    }

    /**
     * Reads the width from the layout params, not the measured width, so a hidden column's button
     * reads 0.
     */
    static int width(View view) {
        return view.getLayoutParams().width;
    }

    /**
     * Sends a touch at x 20, five pixels below the top of the given row's view; a down and an up
     * with the same downTime form one gesture.
     */
    static void touch(View list, int action, long downTime, long time, int row) {
        View child = ((ViewGroup) list).getChildAt(row);
        list.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, 20, child.getTop() + 5, 0));
    }

    /**
     * Drawables loaded from the same resource share their constant state, so comparing it shows
     * which resource a button's background uses.
     */
    static boolean sameDrawable(Button button, int id) {
        return button.getBackground().getConstantState() == button.getResources().getDrawable(id).getConstantState();
    }

    @Test
    public void showsColumnsHeaderButtonsAndFrozenColumns() throws Exception {
        // Hides column 3.
        FormActivity form = Forms.start("UPDATE MFPTD SET PTDVSB = 0 WHERE PTDORD = 3");
        ListTableControl table = form.table;
        Button qty = table.cellButtons[1];
        assertEquals("Qty", qty.getText().toString());
        assertEquals("Product", table.cellButtons[0].getLayout().getText().toString());
        assertEquals(1, table.cellButtons[0].getLineCount());
        assertEquals(Color.BLACK, qty.getCurrentTextColor());
        assertTrue(sameDrawable(qty, com.sysdevmobile.MSSTabletV51.R.drawable.my_btn_default_small_border));
        assertEquals(216 * 204 / 255.0, Color.green(Forms.pixel(qty)), 1);
        // The hidden column's button is zero wide, and totalWidth adds only the three visible
        // widths.
        assertEquals(0, width(table.cellButtons[2]));
        assertEquals(form.toPixels(90 + 50 + 90, 1), table.totalWidth);
        assertEquals(3, cells(table.listLeft, 0));
        ShadowLog.clear();
        qty.performClick();
        // The clicked header is stored 1-based, so Qty, at index 1, gives 2.
        assertEquals(2, CDadosCarregados.clickedColumn);
        assertEquals(1, Forms.events(2, "X16").size());

        // The last argument "-1" is expected to leave the header background transparent.
        ListTableControl plain = Forms.table(form, t -> t.setHeaderOptions(true, 10, "255000000", 0, "-1"));
        assertEquals(Color.RED, plain.cellButtons[0].getCurrentTextColor());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) plain.cellButtons[0].getBackground()).getColor());
        // With a header back colour and no border, the borderless button drawable is used instead.
        ListTableControl tinted = Forms.table(form, t -> {
            t.setHeaderOptions(true, 10, "0", 0, "000255000");
            t.borderStyle = FormField.BorderStyle.NONE;
        });
        assertTrue(sameDrawable(tinted.cellButtons[0], com.sysdevmobile.MSSTabletV51.R.drawable.my_btn_default_small));
        assertEquals(0xFF00F000, Forms.pixel(tinted.cellButtons[0]));

        // With one or two frozen columns, the left list holds those columns and the right list the
        // rest; the first button sits in headerLayout and the fourth in buttonLayout.
        for (int frozen = 1; frozen <= 2; frozen++) {
            final int count = frozen;
            ListTableControl split = Forms.table(form, t -> t.setMultiRow(true, false, 0, 0, false, Color.WHITE, Color.WHITE, Color.BLUE, Color.BLACK, 1, true, true, false, count));
            assertEquals(count, cells(split.listLeft, 0));
            assertEquals(3 - count, cells(split.listRight, 0));
            assertSame(split.headerLayout, split.cellButtons[0].getParent());
            assertSame(split.buttonLayout, split.cellButtons[3].getParent());
        }
    }

    @Test
    public void frozenColumnsScrollWithTheRest() throws Exception {
        // Sixty more ORDERS rows, so the list has enough rows to scroll.
        FormActivity form = Forms.start("WITH RECURSIVE S(I) AS (SELECT 1 UNION ALL SELECT I + 1 FROM S WHERE I < 60) INSERT INTO ORDERS SELECT 'Item' || I, I, I, '20260101' FROM S");
        ListTableControl split = Forms.table(form, t -> t.setMultiRow(true, false, 0, 0, false, Color.WHITE, Color.WHITE, Color.BLUE, Color.BLACK, 1, true, true, false, 1));
        // Scrolling only the right list must carry the frozen left list to the same first row.
        split.listRight.setSelectionFromTop(40, 0);
        Forms.idle();
        assertEquals(40, split.listRight.getFirstVisiblePosition());
        assertEquals(40, split.listLeft.getFirstVisiblePosition());
    }

    @Test
    public void tapsSelectRowsWriteTheirVariablesAndSendTheirEvents() throws Exception {
        FormActivity form = Forms.start(TARGETS, DATE_TARGET);
        ListTableControl table = form.table;
        ShadowLog.clear();
        // Down and up share downTime, so the pair is one tap 50 ms long.
        long now = SystemClock.uptimeMillis();
        touch(table.listLeft, MotionEvent.ACTION_DOWN, now, now, 1);
        touch(table.listLeft, MotionEvent.ACTION_UP, now, now + 50, 1);
        assertEquals(1, table.getSelectedRow());
        assertEquals("Pears", form.CalculaExpressaoStr("V11", null));
        assertEquals("Pears", form.CalculaExpressaoStr("L12", null));
        // The date column writes its value to V13 as YYYY-MM-DD.
        assertEquals("2026-02-10", form.CalculaExpressaoStr("V13", null));
        assertEquals(1, Forms.events(2, "X6").size());
        assertEquals(1, Forms.events(2, "X1").size());
        Forms.idle();
        // The selected row's text turns white, and the other rows keep rgb(32, 32, 32).
        assertEquals(Color.WHITE, ((TextView) ((ViewGroup) table.listLeft.getChildAt(1)).getChildAt(0)).getCurrentTextColor());
        assertEquals(Color.rgb(32, 32, 32), ((TextView) ((ViewGroup) table.listLeft.getChildAt(0)).getChildAt(0)).getCurrentTextColor());
        // A second tap on the same row 150 ms later sends X7 and no second X6.
        touch(table.listLeft, MotionEvent.ACTION_DOWN, now + 150, now + 150, 1);
        touch(table.listLeft, MotionEvent.ACTION_UP, now + 150, now + 200, 1);
        assertEquals(1, Forms.events(2, "X7").size());
        assertEquals(1, Forms.events(2, "X6").size());

        form.combo.spinner.requestFocus();
        assertSame(form.combo, FormActivity.container.focusedField);
        // Idles a second so that the next touch is apart from the taps above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        now = SystemClock.uptimeMillis();
        touch(table.listLeft, MotionEvent.ACTION_DOWN, now, now, 2);
        // Holding past the long-press timeout sends X18, selects row 2 and takes focus away from
        // the combo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        assertEquals(1, Forms.events(2, "X18").size());
        assertEquals(2, table.getSelectedRow());
        assertFalse(form.combo.spinner.hasFocus());
        assertNotSame(form.combo, FormActivity.container.focusedField);

        ShadowLog.clear();
        // The log was just cleared, so the single X6 comes from this call; its third argument true
        // sends the event.
        table.setSelectedRow(0, true, true);
        assertEquals("Apples", form.CalculaExpressaoStr("L12", null));
        assertEquals(1, Forms.events(2, "X6").size());
        table.setSelectedRow(-1, true, true);
        assertEquals("", form.CalculaExpressaoStr("V11", null));
        table.setSelectedRow(1, true, false);
        // An index out of range leaves no row selected and clears the list variable.
        table.setSelectedRow(9, true, false);
        assertEquals(-1, table.getSelectedRow());
        assertEquals("", form.CalculaExpressaoStr("L12", null));
    }

    @Test
    public void keysSendX15RunTheirActionsAndGoOnToTheForm() throws Exception {
        // An MFACT row that ties key 65 to action 9, type 3 and text "hello", as the logged
        // message then shows.
        FormActivity form = Forms.start("INSERT INTO MFACT VALUES (1, 2, '65', 3, 'hello', 1, 9)");
        ScrollableListView list = form.table.listLeft;
        list.requestFocus();
        ShadowLog.clear();
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals(1, Forms.events(2, "X15").size());
        // The key code is stored as the Windows number: A is 65.
        assertEquals(65, CDadosCarregados.lastKeyCode);
        assertTrue(ShadowLog.getLogsForTag("FieldEvents").get(1).msg.contains("key 65: action 9 type 3 (hello)"));
        // keyCaptureMode is static, so the finally block puts it back to 1 for the tests that
        // follow.
        try {
            CDadosCarregados.keyCaptureMode = 3;
            list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
            list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_B));
            // In mode 3 both key down and key up send X15, which adds two events to the one
            // before.
            assertEquals(3, Forms.events(2, "X15").size());
            CDadosCarregados.keyCaptureMode = 2;
            list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
            assertFalse(form.isFinishing());
            // In mode 2 Escape closes the form only on key up.
            list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE));
            assertTrue(form.isFinishing());
        } finally {
            CDadosCarregados.keyCaptureMode = 1;
        }
    }

    @Test
    public void definesColumnsAndLaysItselfOut() throws Exception {
        FormActivity form = Forms.start();
        ListTableControl table = form.table;
        table.defineColumn(0, 40, 0);
        assertEquals(form.toPixels(40, 1), table.columnWidths[0]);
        // Width -1 sizes the column to its contents; -2 gives a wider column.
        table.defineColumn(1, -1, 0);
        int contents = table.columnWidths[1];
        table.defineColumn(1, -2, 0);
        assertTrue(table.columnWidths[1] > contents);
        // After layoutHeaderButtons, the -1 on the last column takes whatever of the 300-wide
        // table the other columns leave.
        table.defineColumn(3, -1, 0);
        table.layoutHeaderButtons();
        int others = table.columnWidths[0] + table.columnWidths[1] + table.columnWidths[2];
        assertEquals(form.toPixels(300, 1) - others, table.columnWidths[3]);
        // Each header button is one pixel narrower than its column.
        assertEquals(table.columnWidths[0] - 1, width(table.cellButtons[0]));
        // Passing false hides the column, and true brings it back.
        table.setHiddenColumn(2, false);
        assertEquals(0, width(table.cellButtons[2]));
        assertEquals(others - table.columnWidths[2] + table.columnWidths[3], table.totalWidth);
        table.setHiddenColumn(2, true);

        table.setWidth(200);
        table.setHeight(150);
        table.setX(30);
        assertEquals(form.toPixels(200, 1), width(table.getView()));
        // The list is the table's height less the header row.
        assertEquals(form.toPixels(150, 2) - table.rowHeight, table.listLeft.getLayoutParams().height);
        assertEquals(form.toPixels(30, 1), ((AbsoluteLayout.LayoutParams) table.getView().getLayoutParams()).x);
        assertFalse(table.fitsWidth);
        table.setBorderStyle(FormField.BorderStyle.NONE);
        assertFalse(table.headerLayout.bordered);
        assertEquals(0, table.headerLayout.getPaddingLeft());
        table.setBackColor("255000000");
        assertEquals(Color.RED, ((ColorDrawable) table.listLeft.getBackground()).getColor());
        // A disabled table sends no X16 when a header is clicked.
        table.setEnabled(false);
        assertFalse(table.listLeft.isEnabled());
        ShadowLog.clear();
        table.cellButtons[0].performClick();
        assertEquals(0, Forms.events(2, "X16").size());
        table.setVisible(false);
        assertEquals(View.INVISIBLE, table.getView().getVisibility());

        ListTableControl bare = Forms.table(form, t -> {
            // With no header, the list below takes the full height of 240.
            t.setHeaderOptions(false, 10, "0", 0, "-2");
            // The fifth argument true keeps the list transparent, even after setBackColor.
            t.setMultiRow(true, false, 0, 0, true, Color.YELLOW, Color.WHITE, Color.BLUE, Color.BLACK, 1, true, true, false, 0);
        });
        assertNull(bare.cellButtons[0]);
        assertEquals(form.toPixels(240, 2), bare.listLeft.getLayoutParams().height);
        bare.setBackColor("255000000");
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) bare.listLeft.getBackground()).getColor());
        bare.setSelectedRow(1, true, false);
        Forms.idle();
        // The selected row takes the selection colour BLUE, and row 2 keeps YELLOW.
        assertEquals(Color.BLUE, ((ColorDrawable) ((ViewGroup) bare.listLeft.getChildAt(1)).getChildAt(0).getBackground()).getColor());
        assertEquals(Color.YELLOW, ((ColorDrawable) ((ViewGroup) bare.listLeft.getChildAt(2)).getChildAt(0).getBackground()).getColor());

        CDadosCarregados.database.execSQL("UPDATE MFPTD SET PTDTXT = 'Farm of origin' WHERE PTDORD = 2");
        ListTableControl farm = Forms.table(form, t -> { });
        // A -2 width lets the long caption fit on one line.
        farm.defineColumn(1, -2, 0);
        farm.layoutHeaderButtons();
        Forms.idle();
        assertEquals("Farm of origin", farm.cellButtons[1].getLayout().getText().toString());
        assertEquals(1, farm.cellButtons[1].getLineCount());
    }

    @Test
    @Config(qualifiers = "land")
    public void laysItselfOutInLandscape() throws Exception {
        FormActivity form = Forms.start();
        ListTableControl table = form.table;
        // Places the table in platform-2 units; the getters then return the values scaled for the
        // landscape screen.
        Forms.placeOnPlatform2(table, 20, 10, 200, 100);
        assertEquals(form.scaleX(20), table.getX());
        assertEquals(form.scaleX(200), table.getWidth());
        assertEquals(form.toPixels(form.scaleX(200), 1), width(table.getView()));
        assertEquals(form.toPixels(form.scaleY(100), 2) - table.rowHeight, table.listLeft.getLayoutParams().height);
        // The raw width kept for column 1 is the scaled 90.
        assertEquals(table.columnRawWidths[1][0], form.scaleX(90));
    }

    @Test
    public void aNumberColumnWritesNumbersAndKeysAreWindowsKeyNumbers() throws Exception {
        // Column 2 writes its number to V21.
        FormActivity form = Forms.start("UPDATE MFPTD SET PTDVAR = 21 WHERE PTDORD = 2");
        form.table.setSelectedRow(1, true, false);
        // Row 1 holds 5, so V21 + 1 gives 6; with no row selected, V21 + 1 gives 1.
        assertEquals("6", form.CalculaExpressaoStr("V21 + 1", null));
        form.table.setSelectedRow(-1, true, false);
        assertEquals("1", form.CalculaExpressaoStr("V21 + 1", null));
        // Android key codes map to Windows virtual-key numbers: Z 90, 5 53, F12 123, Enter 13,
        // Back as Escape 27, Down 40, forward delete as Delete 46; volume up has no number and
        // gives 0.
        int[][] keys = {{KeyEvent.KEYCODE_Z, 90}, {KeyEvent.KEYCODE_5, 53}, {KeyEvent.KEYCODE_F12, 123}, {KeyEvent.KEYCODE_ENTER, 13},
                {KeyEvent.KEYCODE_BACK, 27}, {KeyEvent.KEYCODE_DPAD_DOWN, 40}, {KeyEvent.KEYCODE_FORWARD_DEL, 46}, {KeyEvent.KEYCODE_VOLUME_UP, 0}};
        for (int[] key : keys) {
            assertEquals(key[1], KeyCodes.fromAndroid(key[0]));
        }
    }
}
