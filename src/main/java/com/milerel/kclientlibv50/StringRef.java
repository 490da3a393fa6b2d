package com.milerel.kclientlibv50;

/**
 * A string passed by reference.
 */
public class StringRef {
    public String value;

    public StringRef(String value) {
        this.value = value;
    }
}
