package com.milerel.kclientlibv50;

/**
 * Receives the numeric global variables of a project.
 */
public class ProjectVariables {
    public double[] values;

    /**
     * Keeps the caller's array itself, so a write through either one is seen by both.
     */
    public ProjectVariables(double[] values) {
        this.values = values;
    }
}
