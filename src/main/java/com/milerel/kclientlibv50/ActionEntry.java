package com.milerel.kclientlibv50;

/**
 * One action of a field, read from MFACT.
 */
public class ActionEntry {
    /**
     * Both fields are public and start as null and 0.
     */
    public String parameter;
    public int actionId;
}
