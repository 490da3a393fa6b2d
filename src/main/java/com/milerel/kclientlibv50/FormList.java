package com.milerel.kclientlibv50;

import java.util.ArrayList;

/**
 * The forms open beneath the current one, the newest last.
 */
public class FormList extends ArrayList<FormItem> {
    public int getCount() {
        return size();
    }

    /**
     * Index getCount() - 1 is the newest form; an index out of range throws
     * IndexOutOfBoundsException.
     */
    public FormItem getItem(int index) {
        return get(index);
    }
}
