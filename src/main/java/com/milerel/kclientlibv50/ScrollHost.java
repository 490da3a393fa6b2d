/*
 * Turns sideways scrolling off while the table reports fitsWidth, by declining to intercept or
 * handle touches.
 */
package com.milerel.kclientlibv50;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Scrolls a table's columns sideways, and not while they all fit its width.
 */
public class ScrollHost extends HorizontalScrollView {
    ListTableControl table;

    public ScrollHost(ListTableControl table, Context context) {
        super(context);
        this.table = table;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // fitsWidth is checked first, so the superclass never sees the touch while the columns fit
        // and no drag begins.
        return !table.fitsWidth && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !table.fitsWidth && super.onTouchEvent(event);
    }
}
