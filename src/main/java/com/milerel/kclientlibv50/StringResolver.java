package com.milerel.kclientlibv50;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves the variable references in a property value.
 */
public class StringResolver {
    static final Pattern GLOBAL = Pattern.compile("\\[V(\\d+)\\]", Pattern.CASE_INSENSITIVE);
    static final Pattern LOCAL = Pattern.compile("\\[L(\\d+)\\]", Pattern.CASE_INSENSITIVE);

    /**
     * The text with each [V<n>] replaced by global variable n of the project.
     */
    public static String resolve(String text, String prefix) {
        // Only [V<n>] is replaced; [L<n>] stays as written. Under prefix P2, "[V4] [L4]" becomes
        // "1 [L4]" when P2's V4 is 1.
        TempVars project = CDadosCarregados.projectVariables(prefix);
        return replace(text, 'V', project.variaveisProject, project.variaveisStringProject);
    }

    /**
     * The text with each [letter<n>] replaced by variable n of the given arrays.
     */
    static String replace(String text, char letter, double[] numericValues, String[] textValues) {
        // Null text gives an empty string, never null.
        if (text == null) {
            return "";
        }
        // Any letter other than 'V' uses the [L<n>] pattern. Both patterns ignore case, so [v4]
        // also matches.
        Matcher matcher = (letter == 'V' ? GLOBAL : LOCAL).matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            // A digit run too long for an int makes parseInt throw NumberFormatException.
            int index = Integer.parseInt(matcher.group(1));
            // An index past numericValues is left as written: with 1000 variables, [V2000] stays
            // "[V2000]".
            String value = index < numericValues.length ? CDadosCarregados.variableText(numericValues, textValues, index) : matcher.group();
            // quoteReplacement keeps any $ or \ in a value literal instead of reading them as
            // group references.
            matcher.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
