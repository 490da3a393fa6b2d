package com.milerel.kclientlibv50;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Builds project databases from SQL and starts FormActivity on them, as the program is started.
 */
class Forms {
    /**
     * A new database made of the SQL file's statements and then the extra ones.
     */
    static File databaseFrom(String sqlFile, String... extra) throws Exception {
        File file = File.createTempFile("project", ".db");
        // Only the unique name is needed. The empty file is removed so that SQLite creates a fresh
        // database at that path.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        StringBuilder statement = new StringBuilder();
        for (String line : Files.readAllLines(new File(sqlFile).toPath(), StandardCharsets.UTF_8)) {
            // Only whole lines starting with -- are skipped; a comment after code on the same line
            // is kept.
            if (line.trim().startsWith("--")) {
                continue;
            }
            statement.append(line).append('\n');
            // A statement ends only at a line ending in ';'. A ';' in mid-line doesn't split it,
            // and any text after the last ';' is never run.
            if (line.trim().endsWith(";")) {
                db.execSQL(statement.toString());
                statement.setLength(0);
            }
        }
        // Extra statements run after the file, so they can add to the file's tables or drop them
        // (e.g. DROP TABLE MFPGR).
        for (String sql : extra) {
            db.execSQL(sql);
        }
        // Closed before FormActivity opens the same file by its path.
        db.close();
        return file;
    }

    static File database(String... extra) throws Exception {
        return databaseFrom("stubs/project.sql", extra);
    }

    static ActivityController<FormActivity> controller(File database) {
        Intent intent = new Intent().putExtra("database", database.getPath());
        // setup() drives the activity through create, start and resume.
        ActivityController<FormActivity> controller = Robolectric.buildActivity(FormActivity.class, intent).setup();
        // Runs the work posted during start-up, so assertions see the finished form.
        idle();
        return controller;
    }

    static FormActivity start(String... extra) throws Exception {
        return controller(database(extra)).get();
    }

    static void idle() {
        // Robolectric's paused main looper runs posted tasks only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The FieldEvents log lines of a field's event.
     */
    static List<String> events(int fieldId, String event) {
        List<String> found = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FieldEvents")) {
            // The leading space and the trailing ':' keep field 1 from matching field 12, and
            // event X2 from matching X26.
            if (item.msg.contains(" field " + fieldId + " event " + event + ":")) {
                found.add(item.msg);
            }
        }
        return found;
    }

    /**
     * Runs the call on a worker thread, as a script does, idling the main looper until it ends.
     */
    static <T> T onWorker(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        // Keeps idling the main looper while the worker runs. A worker waiting on a UI task would
        // otherwise block forever.
        while (!task.isDone()) {
            idle();
            Thread.sleep(2);
        }
        // get rethrows a failure of the call wrapped in ExecutionException.
        return task.get();
    }

    /**
     * A table made on the form the way FormActivity makes field 2, with the settings that must be
     * given before it is created (data source, multi-row, frozen columns).
     */
    static ListTableControl table(FormActivity form, Consumer<ListTableControl> settings) {
        ListTableControl table = new ListTableControl();
        table.fieldId = 2;
        table.dataSourceMode = 2;
        form.place(table, 10, 60, 300, 240);
        table.setHeaderOptions(true, 10, "0", 1, "-2");
        // Settings are applied after place and setHeaderOptions but before create.
        settings.accept(table);
        // Added after the form's own fields, at the end of root.
        table.create(form.root, form.root.getChildCount(), form, null);
        table.loadData(0);
        idle();
        return table;
    }

    /**
     * An MFPTD column of table field 2: its order, data table and field, then more columns and
     * their values.
     */
    static String column(int order, String table, String field, String columns, String values) {
        // columns and values must each start with ", " when given, and must match in count. Pass
        // "" for both to add nothing.
        return "INSERT INTO MFPTD (PTDIDC, PTDORD, PTDIDP, PTDSCI" + columns + ") VALUES (2, " + order + ", '" + table + "', '" + field + "'" + values + ")";
    }

    /**
     * The colour the view draws near its bottom left corner.
     */
    static int pixel(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // x = 2 and 3 px above the bottom, which is inside a 1-px border. The view must be laid
        // out with a nonzero size.
        return bitmap.getPixel(2, view.getHeight() - 3);
    }

    /**
     * Places a field as a script does on design platform 2.
     */
    static void placeOnPlatform2(FormField field, int x, int y, int width, int height) {
        // finally puts back platform 1 even if a setter throws, so later tests are not left on
        // platform 2.
        CDadosCarregados.designPlatform = 2;
        try {
            field.setX(x);
            field.setY(y);
            field.setWidth(width);
            field.setHeight(height);
        } finally {
            CDadosCarregados.designPlatform = 1;
        }
    }
}
