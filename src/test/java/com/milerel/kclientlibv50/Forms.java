package com.milerel.kclientlibv50;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        StringBuilder statement = new StringBuilder();
        for (String line : Files.readAllLines(new File(sqlFile).toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().startsWith("--")) {
                continue;
            }
            statement.append(line).append('\n');
            if (line.trim().endsWith(";")) {
                db.execSQL(statement.toString());
                statement.setLength(0);
            }
        }
        for (String sql : extra) {
            db.execSQL(sql);
        }
        db.close();
        return file;
    }

    static File database(String... extra) throws Exception {
        return databaseFrom("stubs/project.sql", extra);
    }

    static ActivityController<FormActivity> controller(File database) {
        Intent intent = new Intent().putExtra("database", database.getPath());
        ActivityController<FormActivity> controller = Robolectric.buildActivity(FormActivity.class, intent).setup();
        idle();
        return controller;
    }

    static FormActivity start(String... extra) throws Exception {
        return controller(database(extra)).get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The FieldEvents log lines that name an event.
     */
    static List<String> events(String event) {
        List<String> found = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FieldEvents")) {
            if (item.msg.contains(" " + event + ":")) {
                found.add(item.msg);
            }
        }
        return found;
    }
}
