package com.milerel.kclientlibv50;

import android.view.View;

/**
 * The app's host of forms: the stack of forms beneath the current one and the field that has the
 * focus.
 */
public class FieldContainer {
    /**
     * Holds forms paused without finishing; FormActivity adds them in onPause and removes them on
     * resume and destroy.
     */
    public FormList formStack = new FormList();
    public FocusableField focusedField = null;
    /**
     * The root view of the form shown now.
     */
    View currentRoot = null;

    public void refreshLayout() {
        if (currentRoot != null) {
            currentRoot.requestLayout();
        }
    }
}
