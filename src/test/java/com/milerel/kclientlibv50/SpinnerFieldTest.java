/*
 * Robolectric tests of the start form's combo box. They cover how borders, back colour, font,
 * alignment and an image background are drawn. They also cover loading answers from the answer
 * table, a data table filtered and ordered by clauses, a 2.4 clause or an SQL expression, and
 * reusing the items of the form beneath. Further tests cover choosing by value or position, the
 * variables and events a choice, focus or touch produce, and placement and state kept across
 * re-creation. The last checks the messages and the single blank entry left when loading fails.
 */
package com.milerel.kclientlibv50;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The combo box (field 1 of the start form).
 */
@RunWith(RobolectricTestRunner.class)
public class SpinnerFieldTest {
    /**
     * Three fruits with prices 1 to 3, so price filters and orders pick out predictable subsets.
     */
    static final String FRUITS = "CREATE TABLE FRUITS (LABEL TEXT, CODE TEXT, PRICE INTEGER)";
    static final String SOME_FRUITS = "INSERT INTO FRUITS VALUES ('Kiwi', 'K', 3), ('Fig', 'F', 1), ('Date', 'D', 2)";

    /**
     * The combo's items as label=value, then the no-selection slot's caption.
     */
    static String items(SpinnerField combo) {
        // The loop stops before the adapter's last entry. An entry at or past itemCount, such as
        // the one blank entry left after a failed load, prints with an empty value.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < combo.spinner.getAdapter().getCount() - 1; i++) {
            text.append(combo.spinner.getAdapter().getItem(i)).append('=').append(i < combo.itemCount ? combo.values[i] : "").append(';');
        }
        return text.toString();
    }

    static AbsoluteLayout.LayoutParams place(SpinnerField combo) {
        return (AbsoluteLayout.LayoutParams) combo.spinner.getLayoutParams();
    }

    @Test
    public void showsItsBordersItsImageAndItsText() throws Exception {
        FormActivity form = Forms.start();
        SpinnerField combo = form.combo;
        // The second toPixels argument is 1 for horizontal measures and 2 for vertical ones, as
        // the placement tests below use it.
        assertEquals(form.toPixels(300, 1), place(combo).width);
        assertEquals(0xFFE8E8E8, Forms.pixel(combo.spinner));
        // Back colour -1 with a custom border gives a one-state background with no left padding,
        // and a lighter sampled pixel than the default.
        combo.setBackColor("-1");
        combo.setBorderStyle(FormField.BorderStyle.CUSTOM);
        assertEquals(1, ((StateListDrawable) combo.spinner.getBackground()).getStateCount());
        assertEquals(0xFFF4F4F4, Forms.pixel(combo.spinner));
        assertEquals(0, combo.spinner.getPaddingLeft());
        combo.setBorderStyle(FormField.BorderStyle.STANDARD);
        // Under the standard border red samples as 0xFFE80000; with no border the pure red shows
        // and the background has five states.
        combo.setBackColor("255000000");
        assertEquals(0xFFE80000, Forms.pixel(combo.spinner));
        combo.setBorderStyle(FormField.BorderStyle.NONE);
        assertEquals(5, ((StateListDrawable) combo.spinner.getBackground()).getStateCount());
        assertEquals(0xFFFF0000, Forms.pixel(combo.spinner));
        // applyFont is called after changing fontStyle so the new style reaches the views.
        combo.fontStyle = 1;
        combo.applyFont();
        combo.setAlignment(FormField.Alignment.TOP_RIGHT);
        combo.setCaption("Choose");
        Forms.idle();
        // With no answer chosen, the selected view shows the caption in dark grey, top-right
        // aligned and bold.
        TextView shown = (TextView) combo.spinner.getSelectedView();
        assertEquals("Choose", shown.getText().toString());
        assertEquals(Color.rgb(32, 32, 32), shown.getCurrentTextColor());
        assertEquals(Gravity.RIGHT | Gravity.TOP, shown.getGravity());
        assertTrue(shown.getTypeface().isBold());
        // Style codes 1 to 4 give bold, normal, italic and bold italic on each item view the
        // adapter builds.
        int[][] styles = {{1, Typeface.BOLD}, {2, Typeface.NORMAL}, {3, Typeface.ITALIC}, {4, Typeface.BOLD_ITALIC}};
        for (int[] style : styles) {
            combo.fontStyle = style[0];
            combo.applyFont();
            assertEquals(style[1], ((TextView) combo.spinner.getAdapter().getView(0, null, combo.spinner)).getTypeface().getStyle());
        }

        // A 10 by 10 PNG in imagesPath serves as the image background.
        new File(CDadosCarregados.imagesPath).mkdirs();
        Bitmap image = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(CDadosCarregados.imagesPath, "arrow.png"))) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        combo.setBorderStyle(FormField.BorderStyle.STANDARD);
        combo.setImage(true, "arrow.png");
        combo.setInsets(true, 150, 5, 40, 20, 4, 2, 60, 2, 0, 0, 0, 0, 0, 0, 0, 0);
        combo.setImageMode(3);
        // create is called again on a fresh parent so the image settings take effect. Image mode 3
        // with the standard border gives three layers, and mode 1 with no border gives two.
        combo.create(new AbsoluteLayout(form), 0, form, null);
        LayerDrawable layers = combo.spinner.layers;
        assertEquals(3, layers.getNumberOfLayers());
        assertEquals(160, layers.getLayerInsetLeft(2));
        assertEquals(120, layers.getLayerInsetRight(2));
        assertEquals(15, layers.getLayerInsetBottom(2));
        assertEquals(236, combo.spinner.getPaddingRight());
        combo.setImageMode(1);
        combo.setBorderStyle(FormField.BorderStyle.NONE);
        combo.create(new AbsoluteLayout(form), 0, form, null);
        assertEquals(2, combo.spinner.layers.getNumberOfLayers());
        assertEquals(150, combo.spinner.layers.getLayerInsetLeft(1));
        // A missing image file turns the image background off and falls back to a state-list
        // background.
        combo.setImage(true, "missing.png");
        combo.create(new AbsoluteLayout(form), 0, form, null);
        assertFalse(combo.useImageBackground);
        assertTrue(combo.spinner.getBackground() instanceof StateListDrawable);
    }

    @Test
    public void loadsItsAnswersAndTableRowsOrAQuery() throws Exception {
        SpinnerField combo = Forms.start(FRUITS, SOME_FRUITS).combo;
        // The stub project's answer table gives three answers, each label with its value.
        assertEquals("North=N;South=S;East=E;", items(combo));
        // V3 = 1 feeds the where expression, so only prices above 1 load (Kiwi 3 and Date 2),
        // ordered by LABEL.
        CDadosCarregados.setVariable(null, null, 3, "1", false, false, "");
        combo.sourceKindSecond = 2;
        combo.tableKey = "FRUITS";
        combo.labelColumn = "LABEL";
        combo.valueColumn = "CODE";
        combo.whereClause = "\"PRICE > \" + V3";
        combo.orderClause = "\"LABEL\"";
        // An empty result means success. With sourceKindSecond 2 the table rows follow the
        // answers.
        assertEquals("", combo.loadOptions());
        assertEquals("North=N;South=S;East=E;Date=D;Kiwi=K;", items(combo));
        // With sourceKind 3 the table rows come before the answers; without a value column each
        // value equals its label.
        combo.sourceKind = 3;
        combo.valueColumn = "";
        combo.loadOptions();
        assertEquals("Date=Date;Kiwi=Kiwi;North=N;South=S;East=E;", items(combo));
        // sourceKind 0 drops the answers. Under version 2.4 the clauses are raw SQL with [V3]
        // substituted, so LABEL DESC gives Kiwi, then Date.
        combo.sourceKind = 0;
        combo.dbVersion = "2.4";
        combo.whereClause = "PRICE > [V3]";
        combo.orderClause = "LABEL DESC";
        combo.loadOptions();
        assertEquals("Kiwi=Kiwi;Date=Date;", items(combo));
        // A where clause holding only an Order By still loads all three rows, by price: Fig 1,
        // Date 2, Kiwi 3.
        combo.whereClause = " Order By PRICE";
        combo.orderClause = "";
        combo.loadOptions();
        assertEquals("Fig=Fig;Date=Date;Kiwi=Kiwi;", items(combo));
        // sourceKindSecond 3 runs the SQL the expression builds; its two selected columns give
        // label and value.
        combo.sourceKindSecond = 3;
        combo.expression = "\"Select LABEL, CODE From FRUITS Order By \" + \"CODE\"";
        combo.loadOptions();
        assertEquals("Date=D;Fig=F;Kiwi=K;", items(combo));
        combo.sourceKindSecond = 2;
        // An unknown table returns an error message and leaves one blank entry, with no items
        // counted.
        combo.tableKey = "NOPE";
        assertTrue(combo.loadOptions().startsWith("Error filling a combo box!\r\n"));
        assertEquals("=;", items(combo));
        assertEquals(0, combo.getItemCount());
    }

    @Test
    public void reusesTheItemsOfTheFormBeneath() throws Exception {
        File database = Forms.database();
        // The first form is paused so its item is on the form stack for the second to find.
        FormActivity first = Forms.controller(database).pause().get();
        // Emptying the answer table shows that the second form's answers come from the form
        // beneath.
        CDadosCarregados.database.execSQL("DELETE FROM MFPGR");
        Intent intent = new Intent().putExtra("database", database.getPath()).putExtra("reuseItems", true);
        FormActivity second = Robolectric.buildActivity(FormActivity.class, intent).setup().get();
        Forms.idle();
        assertEquals("North=N;South=S;East=E;", items(second.combo));
        second.combo.loadOptions();
        assertEquals("North=N;South=S;East=E;", items(second.combo));
        // The second form's label array is a different object from the first form's.
        assertNotSame(first.combo.labels, second.combo.labels);
        // Without reuseItems a new form reads the now empty answer table and has no items.
        assertEquals(0, Forms.controller(database).get().combo.getItemCount());
    }

    @Test
    public void choosesByValueOrPositionAndReadsTheChoice() throws Exception {
        // A fourth answer shares the value S with South, and setValue picks the first match,
        // South.
        SpinnerField combo = Forms.start("INSERT INTO MFPGR VALUES (1, 1, 'S', 'Southeast', 4)").combo;
        assertEquals(4, combo.getItemCount());
        combo.setValue("S");
        assertEquals("S", combo.getValue());
        assertEquals("South", combo.getText());
        // An unknown value clears the choice to empty.
        combo.setValue("X");
        assertEquals("", combo.getValue());
        assertEquals("", combo.getText());
        // With mode 2 and nothing chosen, the value reads as 0.
        combo.mode = 2;
        assertEquals("0", combo.getValue());
        // selectNext counts items from 1, so 4 chooses Southeast. 5 is past the last item and
        // leaves the choice as it is, and 0 clears it.
        combo.selectNext(4);
        assertEquals("Southeast", combo.getText());
        combo.selectNext(5);
        assertEquals("Southeast", combo.getText());
        combo.selectNext(1);
        assertEquals("N", combo.getValue());
        combo.selectNext(0);
        assertEquals("0", combo.getValue());
        assertEquals("", combo.getText());
    }

    @Test
    public void aChoiceWritesVariablesAndFocusAndTouchSendTheirEvents() throws Exception {
        FormActivity form = Forms.start();
        SpinnerField combo = form.combo;
        // A choice writes its value to global V5 and local L6, as read back below.
        combo.actionKeyA = 5;
        combo.actionKeyB = 6;
        // The log is cleared so that only events from these selections are counted.
        ShadowLog.clear();
        combo.spinner.setSelection(1);
        Forms.idle();
        combo.spinner.setSelection(2);
        Forms.idle();
        assertEquals("E", form.CalculaExpressaoStr("V5", null));
        assertEquals("E", form.CalculaExpressaoStr("L6", null));
        // Each of the two selections logs one X6, and setValue from code logs none.
        assertEquals(2, Forms.events(1, "X6").size());
        combo.setValue("N");
        Forms.idle();
        assertEquals(2, Forms.events(1, "X6").size());

        // Only listed events are logged. With X3 alone, focusing in and out logs one X3 and no X2;
        // once X2 is listed, focusing logs it.
        combo.setEvents("X3");
        combo.spinner.requestFocus();
        // Taking focus also records the combo as the container's focused field.
        assertSame(combo, FormActivity.container.focusedField);
        form.table.listLeft.requestFocus();
        assertEquals(0, Forms.events(1, "X2").size());
        assertEquals(1, Forms.events(1, "X3").size());
        combo.setEvents("X2,X6");
        combo.spinner.requestFocus();
        assertEquals(1, Forms.events(1, "X2").size());

        final List<Integer> clicks = new ArrayList<Integer>();
        combo.spinner.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void sendAccessibilityEvent(View host, int eventType) {
                if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                    clicks.add(eventType);
                }
            }
        });
        long now = SystemClock.uptimeMillis();
        // While the form is locked a touch does not click the spinner. Unlocked, the same touch
        // sends one click event, caught by the delegate.
        form.locked = true;
        combo.spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(0, clicks.size());
        form.locked = false;
        combo.spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(1, clicks.size());
    }

    @Test
    public void placesItselfAndSetsItsState() throws Exception {
        FormActivity form = Forms.start();
        SpinnerField combo = form.combo;
        // The design values are kept as given; the layout converts y as a vertical measure and
        // width as a horizontal one.
        Forms.placeOnPlatform2(combo, 20, 30, 100, 50);
        assertEquals(20, combo.getX());
        assertEquals(50, combo.getHeight());
        AbsoluteLayout.LayoutParams place = place(combo);
        assertEquals(form.toPixels(30, 2), place.y);
        assertEquals(form.toPixels(100, 1), place.width);
        // Hidden means INVISIBLE, so the spinner keeps its place in the layout.
        combo.setVisible(false);
        assertEquals(View.INVISIBLE, combo.spinner.getVisibility());
        combo.setBorderStyle(FormField.BorderStyle.NONE);
        assertEquals(0, combo.spinner.getPaddingLeft());
        // Disabling changes the left padding from 0 to 9 while no border is shown.
        combo.setEnabled(false);
        assertFalse(combo.spinner.isEnabled());
        assertEquals(9, combo.spinner.getPaddingLeft());
        combo.setValue("E");
        // The value and the enabled state survive destroy followed by create on a new parent.
        combo.destroy();
        combo.create(new AbsoluteLayout(form), 0, form, null);
        Forms.idle();
        assertEquals("E", combo.getValue());
        assertFalse(combo.spinner.isEnabled());
    }

    @Test
    @Config(qualifiers = "land")
    public void scalesItsPlaceInLandscapeOnDesignPlatform2() throws Exception {
        // In landscape the orientation is 1. A plain setX keeps 20, but placing on platform 2
        // scales positions and sizes by scaleX and scaleY, which enlarge here.
        FormActivity form = Forms.start();
        SpinnerField combo = form.combo;
        assertEquals(1, form.orientation);
        combo.setX(20);
        assertEquals(20, combo.getX());
        Forms.placeOnPlatform2(combo, 20, 30, 100, 50);
        assertEquals(form.scaleX(20), combo.getX());
        assertEquals(form.scaleY(30), combo.getY());
        assertEquals(form.toPixels(form.scaleX(100), 1), place(combo).width);
        assertEquals(form.toPixels(form.scaleY(50), 2), place(combo).height);
        assertTrue(form.scaleX(100) > 100);
    }

    @Test
    public void theNoSelectionSlotShowsTheCaptionAndClearsTheChoice() throws Exception {
        SpinnerField combo = Forms.start().combo;
        // The caption fills the adapter's fourth entry, after the three answers.
        combo.setCaption("None");
        assertEquals("None", combo.spinner.getAdapter().getItem(3));
        ShadowLog.clear();
        combo.spinner.setSelection(1);
        Forms.idle();
        // Choosing the slot clears the value and text and still logs X6, one for each selection.
        combo.spinner.setSelection(3);
        Forms.idle();
        assertEquals("", combo.getValue());
        assertEquals("", combo.getText());
        assertEquals(2, Forms.events(1, "X6").size());
        // Once the event list no longer includes X6, choosing North logs no further X6.
        combo.setEvents("x3 , X2");
        combo.spinner.setSelection(0);
        Forms.idle();
        assertEquals("N", combo.getValue());
        assertEquals(2, Forms.events(1, "X6").size());
    }

    @Test
    public void aLoadErrorReturnsItsMessageAndLeavesOneBlankItem() throws Exception {
        // Dropping the answer table makes loading the answers fail.
        SpinnerField combo = Forms.start("DROP TABLE MFPGR", FRUITS, SOME_FRUITS).combo;
        assertTrue(combo.loadOptions().startsWith("Error reading possible answers from the Data Base!\r\n"));
        assertEquals("=;", items(combo));
        // With the answers off and table rows on, FRUITS loads in table order, and each value
        // equals its label.
        combo.sourceKind = 0;
        combo.sourceKindSecond = 2;
        combo.tableKey = "FRUITS";
        combo.labelColumn = "LABEL";
        assertEquals("", combo.loadOptions());
        assertEquals("Kiwi=Kiwi;Fig=Fig;Date=Date;", items(combo));
        // A closed database makes reading the tables fail with its own message, again leaving the
        // one blank entry.
        CDadosCarregados.database.close();
        assertTrue(combo.loadOptions().startsWith("Error reading the tables from the Data Base!\r\n"));
        assertEquals("=;", items(combo));
    }
}
