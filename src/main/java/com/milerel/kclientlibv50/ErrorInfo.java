package com.milerel.kclientlibv50;

/**
 * The error state of an expression evaluation.
 */
public class ErrorInfo {
    /**
     * All fields start as Java defaults: 0 for numbers, null for texts.
     */
    public int line;
    public int code;
    public String message;
    public String details;
}
