package com.milerel.kclientlibv50;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.CountDownLatch;

/**
 * Helpers for threads, text, numbers, colours, fonts, paths, dates and times.
 */
public class CUtil {
    /**
     * Runs the task at once on the UI thread, else posts it there; with wait, returns only once it
     * has run.
     */
    public static void RunOnUiThread(boolean wait, Activity activity, final UiTask task) {
        // Already on the UI thread: running directly avoids waiting on a latch that this same
        // thread would have to release.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        if (!wait) {
            activity.runOnUiThread(task);
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    // Counted down in finally so a task that throws still releases the waiting
                    // thread.
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early, possibly before the task has run, and keeps the
            // interrupt flag set.
            Thread.currentThread().interrupt();
        }
    }

    public static void Sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void ShowMessage(final String title, final String message, FormActivity form, final Activity uiContext) {
        RunOnUiThread(false, uiContext, new UiTask() {
            @Override
            public void run() {
                // From a background thread, ShowMessage returns before the dialog appears.
                new AlertDialog.Builder(uiContext).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
            }
        });
    }

    /**
     * The whole part of a number; text that is no number gives 0.
     */
    public static int StringToInt(String text) {
        // Truncates toward zero, so "-2.7" gives -2; values past the int range saturate.
        return (int) StringToDouble(text);
    }

    public static double StringToDouble(String text) {
        try {
            // Null text also lands in the catch and gives 0.0.
            return Double.parseDouble(text.trim());
        } catch (Exception e) {
            return 0.0;
        }
    }

    public static String IntToString(int value) {
        return String.valueOf(value);
    }

    public static String LongToString(long value) {
        return String.valueOf(value);
    }

    /**
     * Exactly decimals decimals after a '.'; zeroPadded fills the whole part with leading zeros to
     * width digits.
     */
    public static String FormatDouble(double value, int width, int decimals, boolean zeroPadded) {
        // BigDecimal.valueOf works on the shortest decimal form, so 2.675 with 2 decimals rounds
        // up to 2.68.
        String text = BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
        if (!zeroPadded) {
            return text;
        }
        String sign = text.startsWith("-") ? "-" : "";
        String digits = SkipLeft(text, sign.length());
        int wholeDigits = digits.indexOf('.') < 0 ? digits.length() : digits.indexOf('.');
        StringBuilder zeros = new StringBuilder();
        // Example: -3.5, width 4 and 2 decimals give "-0003.50"; the sign stays ahead of the
        // zeros, and a wider whole part is never cut.
        for (int i = wholeDigits; i < width; i++) {
            zeros.append('0');
        }
        return sign + zeros + digits;
    }

    public static String Left(String text, int count) {
        // Counts past the end are clamped to the whole text, so Right("abc", 5) gives "abc".
        return count <= 0 ? "" : text.substring(0, Math.min(count, text.length()));
    }

    public static String Right(String text, int count) {
        return count <= 0 ? "" : text.substring(text.length() - Math.min(count, text.length()));
    }

    public static String SkipLeft(String text, int count) {
        return count <= 0 ? text : text.substring(Math.min(count, text.length()));
    }

    /**
     * The piece at index between separators, or "" past the last.
     */
    public static String GetToken(String text, int index, char separator) {
        String[] pieces = text.split(java.util.regex.Pattern.quote(String.valueOf(separator)), -1);
        // Pieces are not trimmed; "a;b;;c" gives "" at index 2 and at index 4.
        return index >= 0 && index < pieces.length ? pieces[index] : "";
    }

    public static String normalizePath(String path) {
        // Backslashes become slashes, then runs of slashes collapse, so a\b\\c gives a/b/c.
        return path.replace('\\', '/').replaceAll("/{2,}", "/");
    }

    /**
     * A colour written RRRGGGBBB in decimal (255000000 is red); a negative one is transparent.
     */
    public static int ParseColor(String color, String prefix) {
        int number = StringToInt(StringResolver.resolve(color, prefix));
        if (number < 0) {
            return Color.TRANSPARENT;
        }
        // Example: 032032032 is read as 32032032 and gives the grey 32, 32, 32.
        return Color.rgb(number / 1000000, number / 1000 % 1000, number % 1000);
    }

    /**
     * The named family in its normal style: the style code 0-7 is no Android style, and the
     * callers apply its bold and italic flags.
     */
    public static Typeface GetTypeface(String name, int style, String prefix) {
        return Typeface.create(name, Typeface.NORMAL);
    }

    // Dates yyyyMMdd, times HHmmss and date-times yyyyMMddHHmmss, laid out as a mask of D, M, Y,
    // H, N and S runs.
    static final String DATE_FIELDS = "Y0M4D6";
    /**
     * In each table a letter is followed by its start offset in the internal form.
     */
    static final String TIME_FIELDS = "H0N2S4";
    static final String DATE_TIME_FIELDS = "Y0M4D6H8N10S12";

    public static String FormatDate(String value, String mask) {
        return format(value, mask, DATE_FIELDS);
    }

    public static String UnformatDate(String text, String mask) {
        return unformat(text, mask, DATE_FIELDS, 8);
    }

    public static String FormatTime(String value, String mask) {
        return format(value, mask, TIME_FIELDS);
    }

    public static String UnformatTime(String text, String mask) {
        return unformat(text, mask, TIME_FIELDS, 6);
    }

    public static String FormatDateTime(String value, String mask) {
        return format(value, mask, DATE_TIME_FIELDS);
    }

    public static String UnformatDateTime(String text, String mask) {
        return unformat(text, mask, DATE_TIME_FIELDS, 14);
    }

    /**
     * Where a field letter starts in the internal form, or -1 when the letter is no field of it.
     */
    static int fieldStart(String fields, char letter) {
        int at = fields.indexOf(Character.toUpperCase(letter));
        if (at < 0) {
            return -1;
        }
        int end = at + 1;
        while (end < fields.length() && Character.isDigit(fields.charAt(end))) {
            end++;
        }
        // Offsets may have several digits, so N in DATE_TIME_FIELDS gives 10; letters must be
        // unique within a table.
        return Integer.parseInt(fields.substring(at + 1, end));
    }

    /**
     * How many times the mask letter at i stands in a row, either case.
     */
    static int runLength(String mask, int i) {
        int run = 1;
        // Case is ignored, so "Dd" is one run of 2.
        while (i + run < mask.length() && Character.toUpperCase(mask.charAt(i + run)) == Character.toUpperCase(mask.charAt(i))) {
            run++;
        }
        return run;
    }

    /**
     * The digits of a field in the internal form: 4 for the year, 2 for the others.
     */
    static int fieldSize(char letter) {
        return Character.toUpperCase(letter) == 'Y' ? 4 : 2;
    }

    static String format(String value, String mask, String fields) {
        // A null or empty value gives "" whatever the mask.
        if (value == null || value.equals("")) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < mask.length(); ) {
            char letter = mask.charAt(i);
            int start = fieldStart(fields, letter);
            if (start < 0) {
                out.append(letter);
                i++;
                continue;
            }
            int run = runLength(mask, i);
            // Example: 093005 under the mask "HH:NN" gives "09:30"; letters that are no field are
            // copied as they stand.
            String field = Left(SkipLeft(value, start), fieldSize(letter));
            // A field is as many digits as its run: the last ones, with leading zeros as needed.
            while (field.length() < run) {
                field = "0" + field;
            }
            out.append(Right(field, run));
            i += run;
        }
        return out.toString();
    }

    static String unformat(String text, String mask, String fields, int length) {
        if (text == null || text.equals("")) {
            return "";
        }
        // Fields the mask lacks stay all zeros; seconds are 00 when the mask has none.
        char[] out = new char[length];
        java.util.Arrays.fill(out, '0');
        for (int i = 0; i < mask.length(); ) {
            char letter = mask.charAt(i);
            int start = fieldStart(fields, letter);
            if (start < 0) {
                i++;
                continue;
            }
            int run = runLength(mask, i);
            int size = fieldSize(letter);
            // Digits are read at the mask position, so the text must follow the mask's layout:
            // "09:30" under "HH:NN" gives 093000.
            int number = StringToInt(Left(SkipLeft(text, i), run));
            // A year of fewer than four digits is taken in the 2000s.
            if (size == 4 && run < 4) {
                number += 2000;
            }
            String field = String.valueOf(number);
            while (field.length() < size) {
                field = "0" + field;
            }
            field.getChars(0, size, out, start);
            i += run;
        }
        return new String(out);
    }
}
