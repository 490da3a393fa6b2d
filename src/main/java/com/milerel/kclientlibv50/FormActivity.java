package com.milerel.kclientlibv50;

import android.app.Activity;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.util.ArrayList;

/**
 * A form, and the program's start: opens the project database named by the Intent extra
 * "database" and shows form "formId" (1 by default) of the project "prefix" ("" by default): a
 * combo box (field 1) over a table (field 2). With "reuseItems", the combo takes the items of the
 * same field on the form beneath.
 */
public class FormActivity extends Activity {
    /**
     * The app's host of forms, shared by every form.
     */
    static final FieldContainer container = new FieldContainer();
    public int orientation = 0;
    public String subProjectPrefix = "";
    public int formId = 1;
    public Activity uiContext = this;
    public boolean locked = false;
    public KeyEvent lastKeyEvent = null;
    /**
     * The form's variables 0 to 99; a null text entry holds a number.
     */
    double[] variables = new double[100];
    String[] stringVariables = new String[100];
    AbsoluteLayout root;
    SpinnerField combo;
    ListTableControl table;
    FormItem formItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("database");
        // Read-write, and kept in the one static handle that every form and DbRecordSet uses.
        CDadosCarregados.database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        // Images sit in a folder "images" beside the database file.
        CDadosCarregados.imagesPath = new File(new File(path).getParentFile(), "images").getPath();
        formId = getIntent().getIntExtra("formId", 1);
        subProjectPrefix = getIntent().hasExtra("prefix") ? getIntent().getStringExtra("prefix") : "";
        // 1 for landscape and 0 for anything else; this indexes posAndSize and fontSizes.
        orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
        root = new AbsoluteLayout(this);
        root.setBackgroundColor(0xFFF4F4F4);
        setContentView(root);

        combo = new SpinnerField();
        combo.fieldId = 1;
        combo.sourceKind = 2;
        combo.reuseItems = getIntent().getBooleanExtra("reuseItems", false);
        place(combo, 10, 10, 300, 40);
        table = new ListTableControl();
        table.fieldId = 2;
        table.dataSourceMode = 2;
        place(table, 10, 60, 300, 240);
        table.setHeaderOptions(true, 10, "0", 1, "-2");
        combo.create(root, 0, this, null);
        combo.loadOptions();
        table.create(root, 1, this, null);
        table.loadData(0);

        // The combo goes into formItem, which onPause puts on the stack, so a form opened above
        // can reach it.
        formItem = new FormItem();
        formItem.spinners = new SpinnerField[]{combo};
        formItem.spinnerCount = 1;
        root.getViewTreeObserver().addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                // Focus may land on an inner view of a field, so the walk climbs parents until it
                // meets a field's view; the root's parent is no View and ends it.
                for (View view = newFocus; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
                    // If no field matches, focusedField keeps its old value.
                    for (FormField field : new FormField[]{combo, table}) {
                        if (field.getView() == view) {
                            container.focusedField = field;
                            return;
                        }
                    }
                }
            }
        });
    }

    /**
     * Joins a field to this form and sets its place, size and colours: dark text on a light
     * background.
     */
    void place(FormField field, int x, int y, int width, int height) {
        // The form must be set before setFont, which reads form.subProjectPrefix.
        field.form = this;
        field.container = container;
        field.setX(x);
        field.setY(y);
        field.setWidth(width);
        field.setHeight(height);
        // In RRRGGGBBB form: a white background with text in 32, 32, 32.
        field.backColor = "255255255";
        field.textColor = "032032032";
    }

    /**
     * The form in front is the current form of the app, and no longer beneath another.
     */
    @Override
    protected void onResume() {
        super.onResume();
        container.currentRoot = root;
        container.formStack.remove(formItem);
    }

    /**
     * A form that goes to the background without finishing is beneath the one opened over it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // A finishing form is not kept, since nothing returns to it.
        if (!isFinishing()) {
            container.formStack.add(formItem);
        }
    }

    @Override
    protected void onDestroy() {
        // Covers a form destroyed while still paused and on the stack.
        container.formStack.remove(formItem);
        super.onDestroy();
    }

    /**
     * A key that no field took: the escape key closes the form.
     */
    public void processKey(int key) {
        // 27 is the ASCII escape code.
        if (key == 27) {
            finish();
        }
    }

    /**
     * A portrait design value stretched to landscape: times the long side over the short side.
     */
    public int scaleX(int value) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example on 1920 by 1080 pixels: scaleX(100) gives 177 and scaleY(100) gives 56,
        // truncated, whatever the current orientation.
        return (int) (value * (double) Math.max(metrics.widthPixels, metrics.heightPixels) / Math.min(metrics.widthPixels, metrics.heightPixels));
    }

    public int scaleY(int value) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (int) (value * (double) Math.min(metrics.widthPixels, metrics.heightPixels) / Math.max(metrics.widthPixels, metrics.heightPixels));
    }

    /**
     * Design units are density-independent pixels; axis 1 is horizontal, 2 vertical.
     */
    public int toPixels(int value, int axis) {
        // Rounded to nearest, so at density 1.5 a value of 15 becomes 23.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Design points as pixels (CDadosCarregados.textSizeUnit).
     */
    public float scaleTextSize(int size) {
        // One point is 1/72 inch measured with xdpi, so 10 pt at 288 xdpi gives 40 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, size, getResources().getDisplayMetrics());
    }

    /**
     * An expression as a number written without a needless ".0".
     */
    public String CalculaExpressaoNum(String expression, TempVars vars) {
        // A text result is no number and gives "0"; "1+2" gives "3".
        return CDadosCarregados.numberText(CUtil.StringToDouble(CalculaExpressaoStr(expression, vars)));
    }

    /**
     * Evaluates terms joined by '+': a double-quoted text ("" inside for a quote), a number,
     * V<n> (global variable n of the project) or L<n> (variable n of this form). All numbers give
     * their sum; else the texts are joined.
     */
    public String CalculaExpressaoStr(String expression, TempVars vars) {
        if (vars == null) {
            // Without vars, V reads the global variables of this form's project prefix.
            vars = CDadosCarregados.projectVariables(subProjectPrefix);
        }
        ArrayList<String> terms = new ArrayList<String>();
        boolean allNumbers = true;
        double sum = 0.0;
        int i = 0;
        while (i < expression.length()) {
            char c = expression.charAt(i);
            // Only '+' joins terms; "5-2" is one term that is no number and counts as 0.
            if (c == ' ' || c == '+') {
                i++;
                continue;
            }
            if (c == '"') {
                StringBuilder quoted = new StringBuilder();
                for (i++; i < expression.length(); i++) {
                    if (expression.charAt(i) == '"') {
                        if (i + 1 < expression.length() && expression.charAt(i + 1) == '"') {
                            // A doubled quote inside a text stands for one quote; a text with no
                            // closing quote runs to the end.
                            i++;
                        } else {
                            break;
                        }
                    }
                    quoted.append(expression.charAt(i));
                }
                i++;
                terms.add(quoted.toString());
                allNumbers = false;
                continue;
            }
            int end = expression.indexOf('+', i);
            String term = expression.substring(i, end < 0 ? expression.length() : end).trim();
            i = end < 0 ? expression.length() : end;
            char kind = Character.toUpperCase(term.charAt(0));
            String textValue = null;
            double number;
            if ((kind == 'V' || kind == 'L') && term.length() > 1) {
                // The index is truncated, so "V2.9" reads variable 2; a lone "V" or "L" is read as
                // a number.
                int index = CUtil.StringToInt(term.substring(1));
                double[] numbers = kind == 'V' ? vars.variaveisProject : variables;
                String[] texts = kind == 'V' ? vars.variaveisStringProject : stringVariables;
                textValue = texts[index];
                number = numbers[index];
            } else {
                number = CUtil.StringToDouble(term);
            }
            // A variable with a non-null text counts as text; otherwise it counts as its number.
            if (textValue != null) {
                allNumbers = false;
                terms.add(textValue);
            } else {
                sum += number;
                terms.add(CDadosCarregados.numberText(number));
            }
        }
        if (terms.isEmpty()) {
            return "";
        }
        // For example, 1 + 2.5 gives "3.5", "x" + 1 gives "x1", and an expression of only spaces
        // gives "".
        if (allNumbers) {
            return CDadosCarregados.numberText(sum);
        }
        StringBuilder joined = new StringBuilder();
        for (String term : terms) {
            joined.append(term);
        }
        return joined.toString();
    }
}
