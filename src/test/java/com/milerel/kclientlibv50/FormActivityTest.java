package com.milerel.kclientlibv50;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FormActivityTest {
    static String shown(ListTableControl table, int row, int cell) {
        return ((TextView) ((ViewGroup) table.listLeft.getChildAt(row)).getChildAt(cell)).getText().toString();
    }

    @Test
    public void startShowsTheComboOverTheTableWithItsTotals() throws Exception {
        ActivityController<FormActivity> controller = Forms.controller(Forms.database());
        FormActivity form = controller.get();
        SpinnerField combo = form.combo;
        assertSame(combo.getView(), form.root.getChildAt(0));
        assertEquals(4, combo.spinner.getAdapter().getCount());
        assertEquals("South", combo.spinner.getAdapter().getItem(1));
        assertEquals("", combo.getValue());
        ListTableControl table = form.table;
        assertSame(table.getView(), form.root.getChildAt(1));
        assertEquals("Qty", table.cellButtons[1].getText().toString());
        assertEquals(5, table.listLeft.getCount());
        assertEquals("Pears", shown(table, 1, 0));
        assertEquals("1.50", shown(table, 0, 2));
        assertEquals("10/02/2026", shown(table, 1, 3));
        assertEquals("", shown(table, 3, 1));
        assertEquals("Total", shown(table, 4, 0));
        assertEquals("10", shown(table, 4, 1));
        assertTrue(FormActivity.container.formStack.contains(form.formItem));
        controller.destroy();
        assertFalse(FormActivity.container.formStack.contains(form.formItem));
    }
}
