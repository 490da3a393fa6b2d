package com.milerel.kclientlibv50;

/**
 * Reads the trimmed pieces of a text between separators, one at a time.
 */
public class CMyToken {
    String[] pieces;
    int next = 0;

    public CMyToken(String text, String separator) {
        // Limit -1 keeps empty pieces, so "a,,b," gives four tokens; the separator is taken
        // literally.
        pieces = text == null || text.equals("") ? new String[0] : text.split(java.util.regex.Pattern.quote(separator), -1);
    }

    public boolean HasTokens() {
        return next < pieces.length;
    }

    public String GetNextToken() {
        return pieces[next++].trim();
    }
}
