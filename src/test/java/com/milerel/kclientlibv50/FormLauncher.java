/*
 * Starts the form on a chosen project SQL file and prints the combo box's items and choice. It
 * also prints a text grid of the table's headers and formatted cells, plus every FieldEvents log
 * line. Finally it renders the whole window to a PNG. It asserts nothing, so it fails only if
 * startup, formatting or writing the file throws.
 */
package com.milerel.kclientlibv50;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;

/**
 * Starts the form on the project SQL named by -Dproject (stubs/project.sql by default), prints
 * what it shows and saves the window as target/form.png:
 * mvn -q test -Dtest=FormLauncher [-Dproject=FILE.sql]
 */
@RunWith(RobolectricTestRunner.class)
public class FormLauncher {
    @Test
    public void launch() throws Exception {
        FormActivity form = Forms.controller(Forms.databaseFrom(System.getProperty("project", "stubs/project.sql"))).get();
        SpinnerField combo = form.combo;
        System.out.println("Combo box (field 1): " + combo.getItemCount() + " items");
        for (int i = 0; i < combo.itemCount; i++) {
            System.out.println("  " + combo.values[i] + " = " + combo.labels[i]);
        }
        System.out.println("  chosen: \"" + combo.getText() + "\"");
        ListTableControl table = form.table;
        StringBuilder line = new StringBuilder("Table (field 2):");
        for (int col = 0; col < table.columnCount; col++) {
            // %-12s pads each text to 12 characters, left-aligned, and never truncates, so wider
            // values push the later columns right.
            line.append(String.format(" %-12s", table.headerTexts[col]));
        }
        System.out.println(line);
        for (int row = 0; row < table.getRowCount(); row++) {
            // Sixteen spaces, the length of the "Table (field 2):" label, align the rows under the
            // headers.
            line = new StringBuilder("                ");
            for (int col = 0; col < table.columnCount; col++) {
                // formatCell gives the same text the table's row views show.
                line.append(String.format(" %-12s", table.formatCell(row, col, table.cellValues[col][row])));
            }
            System.out.println(line);
        }
        System.out.println("FieldEvents log:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FieldEvents")) {
            System.out.println("  " + item.msg);
        }
        View window = form.getWindow().getDecorView();
        // The window must already be laid out, since a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if target does
        // not exist there.
        try (FileOutputStream out = new FileOutputStream("target/form.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved as target/form.png");
    }
}
