package com.milerel.kclientlibv50;

import android.database.sqlite.SQLiteDatabase;
import android.util.TypedValue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The loaded project: its database, its settings and its global variables.
 */
public class CDadosCarregados {
    /**
     * One handle shared by every form; each FormActivity.onCreate opens it anew and replaces it.
     */
    public static SQLiteDatabase database = null;
    public static int designPlatform = 1;
    /**
     * The unit of every text size that FormActivity.scaleTextSize returns.
     */
    public static int textSizeUnit = TypedValue.COMPLEX_UNIT_PX;
    /**
     * 1 reacts to keys on key down, 2 on key up, 3 on both.
     */
    public static int keyCaptureMode = 1;
    public static int lastKeyCode = 0;
    public static int clickedColumn = 0;
    public static AtomicInteger backgroundLoaders = new AtomicInteger(0);
    /**
     * Changes when the project's data is reloaded.
     */
    public static String dataVersion = "";
    public static String tokenSeparator = ",";
    public static String imagesPath = "";
    /**
     * Keyed by project prefix, so each subproject keeps its own 1,000-entry arrays.
     */
    static final HashMap<String, double[]> numbers = new HashMap<String, double[]>();
    static final HashMap<String, String[]> texts = new HashMap<String, String[]>();

    /**
     * Hands out the project's 1,000 numeric and 1,000 text global variables, made on first use.
     */
    public static synchronized void loadProjectVariables(String prefix, ProjectVariables numericVars, ProjectStringVariables stringVars) {
        // Synchronized, so two threads asking for a new prefix still get one pair of arrays; every
        // caller receives the same arrays, not copies.
        if (!numbers.containsKey(prefix)) {
            numbers.put(prefix, new double[1000]);
            texts.put(prefix, new String[1000]);
        }
        numericVars.values = numbers.get(prefix);
        stringVars.values = texts.get(prefix);
    }

    /**
     * The project's global variables, as an expression is evaluated with them.
     */
    static TempVars projectVariables(String prefix) {
        ProjectVariables numericVars = new ProjectVariables(null);
        ProjectStringVariables stringVars = new ProjectStringVariables(null);
        loadProjectVariables(prefix, numericVars, stringVars);
        TempVars vars = new TempVars();
        vars.variaveisProject = numericVars.values;
        vars.variaveisStringProject = stringVars.values;
        return vars;
    }

    /**
     * Writes global variable index (form null) or the form's variable index. A number is kept in
     * the numeric array and clears the text entry; a text is kept in the text array.
     */
    public static void setVariable(FormActivity form, TempVars vars, int index, String value, boolean refresh, boolean isString, String prefix) {
        if (form == null && vars == null) {
            vars = projectVariables(prefix);
        }
        // A form's own variables win over vars; with form null, vars must hold the global arrays.
        double[] numericValues = form != null ? form.variables : vars.variaveisProject;
        String[] textValues = form != null ? form.stringVariables : vars.variaveisStringProject;
        if (isString) {
            textValues[index] = value;
        } else {
            numericValues[index] = CUtil.StringToDouble(value);
            // Clearing the text makes readers such as variableText see the number instead of an
            // old text.
            textValues[index] = null;
        }
    }

    /**
     * A variable as text: its text, or its number without a needless ".0".
     */
    static String variableText(double[] numericValues, String[] textValues, int index) {
        return textValues[index] != null ? textValues[index] : numberText(numericValues[index]);
    }

    static String numberText(double number) {
        // Uses the Double.toString digits, so 3.0 gives "3", 2.50 gives "2.5" and 1e20 gives all
        // 21 digits.
        return BigDecimal.valueOf(number).stripTrailingZeros().toPlainString();
    }
}
