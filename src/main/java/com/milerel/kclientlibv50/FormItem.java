package com.milerel.kclientlibv50;

/**
 * A form beneath the current one, with the combo boxes that a form opened over it may reuse.
 */
public class FormItem {
    /**
     * The combo boxes of this form that a form opened over it may take its items from.
     */
    public SpinnerField[] spinners;
    public int spinnerCount;
}
