package com.milerel.kclientlibv50;

/**
 * Receives the text global variables of a project. A null entry holds a number.
 */
public class ProjectStringVariables {
    public String[] values;

    /**
     * Keeps the caller's array itself, so a write through either one is seen by both.
     */
    public ProjectStringVariables(String[] values) {
        this.values = values;
    }
}
