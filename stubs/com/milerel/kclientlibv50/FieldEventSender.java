// STAND-IN for the form script engine, which is not rebuilt here: it finds the actions that the
// project holds for an event or a key and logs them (tag FieldEvents) instead of running them.
package com.milerel.kclientlibv50;

import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

/**
 * Sends a field's events to the form's script engine (here: logs them).
 */
public class FieldEventSender {
    static final String TAG = "FieldEvents";
    FormActivity form;

    public FieldEventSender(Handler handler, FormActivity form) {
        this.form = form;
    }

    /**
     * Logs the event with the number of actions the form has for it; true when there are any.
     */
    public boolean sendEvent(int formId, int fieldId, String event) {
        Cursor cursor = CDadosCarregados.database.rawQuery("Select Count(*) From " + form.subProjectPrefix + "MFACT Where ACTIDJ = ? And ACTIDC = ? And ACTEVN = ?",
                new String[]{String.valueOf(formId), String.valueOf(fieldId), event});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        Log.i(TAG, "form " + formId + " field " + fieldId + " event " + event + ": " + count + " action(s)");
        return count > 0;
    }

    public boolean sendEventThen(int formId, int fieldId, String first, String then) {
        boolean sent = sendEvent(formId, fieldId, first);
        return sendEvent(formId, fieldId, then) || sent;
    }

    /**
     * Logs each action whose parameter is the key; true when one matched.
     */
    public boolean runKeyActions(int count, ActionEntry[] actions, int[] types, int fieldId, int key, int[] params, String extra) {
        boolean matched = false;
        for (int i = 0; i < count; i++) {
            if (params[i] == key) {
                Log.i(TAG, "field " + fieldId + " key " + key + ": action " + actions[i].actionId + " type " + types[i] + " (" + actions[i].parameter + ")");
                matched = true;
            }
        }
        return matched;
    }
}
