package com.milerel.kclientlibv50;

/**
 * A field that can take or give up the focus of its form.
 */
public interface FocusableField {
    /**
     * owner is the container whose focusedField follows the change.
     */
    void setFocus(FieldContainer owner, boolean focus);
}
