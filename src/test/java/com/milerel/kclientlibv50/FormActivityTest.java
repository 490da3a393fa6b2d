/*
 * Robolectric tests of the start form built from the stub project database. One test checks the
 * combo box and table shown at start, and how pause, resume and destroy add and remove the form's
 * item on the shared form stack. The other checks expression results, project-scoped variables,
 * colour parsing and variable substitution in query text.
 */
package com.milerel.kclientlibv50;

import android.graphics.Color;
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
    /**
     * The child index equals the row position only while the list is scrolled to the top, as it is
     * right after start.
     */
    static String shown(ListTableControl table, int row, int cell) {
        return ((TextView) ((ViewGroup) table.listLeft.getChildAt(row)).getChildAt(cell)).getText().toString();
    }

    @Test
    public void startShowsTheComboOverTheTableWithItsTotals() throws Exception {
        ActivityController<FormActivity> controller = Forms.controller(Forms.database());
        FormActivity form = controller.get();
        SpinnerField combo = form.combo;
        assertSame(combo.getView(), form.root.getChildAt(0));
        // Four entries: the three answers plus the no-selection slot.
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
        // The form's item is on the stack only while the form is paused. Resume takes it back off,
        // and destroying after a pause leaves it off.
        assertFalse(FormActivity.container.formStack.contains(form.formItem));
        controller.pause();
        assertTrue(FormActivity.container.formStack.contains(form.formItem));
        controller.resume();
        assertFalse(FormActivity.container.formStack.contains(form.formItem));
        controller.pause().destroy();
        assertFalse(FormActivity.container.formStack.contains(form.formItem));
    }

    @Test
    public void expressionsSumNumbersJoinTextsAndReadTheVariablesOfTheirProject() throws Exception {
        FormActivity form = Forms.start();
        assertEquals("", form.CalculaExpressaoStr("", null));
        assertEquals("5.5", form.CalculaExpressaoStr("2 + 3.5", null));
        assertEquals("say \"hi\" 2", form.CalculaExpressaoStr("\"say \"\"hi\"\" \" + 2", null));
        // Global V4 is set to 7 in this project and to 1 in project P2. The third call, given the
        // form, sets the form's local L4 to the text x.
        CDadosCarregados.setVariable(null, null, 4, "7", false, false, "");
        CDadosCarregados.setVariable(null, null, 4, "1", false, false, "P2");
        CDadosCarregados.setVariable(form, null, 4, "x", false, true, "");
        // 7 + 1 sums as numbers to 8. With text on the left, L4 + V4 joins to x7.
        assertEquals("8", form.CalculaExpressaoStr("V4 + 1", null));
        assertEquals("x7", form.CalculaExpressaoStr("L4 + V4", null));
        // The text 3.0 becomes the number 3, written without decimals.
        assertEquals("3", form.CalculaExpressaoNum("\"3.0\"", null));
        // Supplied TempVars win over the project's values: V4 reads given from their text array,
        // not 7.
        TempVars vars = new TempVars();
        vars.variaveisProject = new double[1000];
        vars.variaveisStringProject = new String[1000];
        vars.variaveisStringProject[4] = "given";
        assertEquals("given", form.CalculaExpressaoStr("V4", vars));
        CDadosCarregados.setVariable(null, null, 9, "255000000", false, true, "");
        assertEquals(Color.RED, CUtil.ParseColor("[V9]", ""));
        assertEquals(Color.TRANSPARENT, CUtil.ParseColor("-1", ""));
        // The lowercase [v4] matches too and reads the supplied vars; [L4] reads the form's local
        // variable.
        assertEquals("NAME = 'given' And K = 'x'", new QueryBuilder(form).buildLegacyClause("NAME = '[v4]' And K = '[L4]'", null, false, false, "", vars));
        // resolve substitutes only V references, here from project P2, and leaves [L4] as it is.
        assertEquals("1 [L4]", StringResolver.resolve("[V4] [L4]", "P2"));
    }
}
