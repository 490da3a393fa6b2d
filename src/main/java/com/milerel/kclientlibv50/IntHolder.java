package com.milerel.kclientlibv50;

/**
 * An int passed by reference.
 */
public class IntHolder {
    /**
     * Written by the callee; the caller reads it after the call.
     */
    public int value;

    public IntHolder(int value) {
        this.value = value;
    }
}
