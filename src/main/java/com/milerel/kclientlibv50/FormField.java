/*
 * Defines the common shape of a form field: subclasses supply the view, its creation and
 * destruction, placement, look, events and item count, while this base keeps the shared settings
 * as plain fields and handles value, text, caption, support item, font name, border padding and
 * focus. A field must be joined to its form, as FormActivity.place does, before setFont, since the
 * font name is resolved with the form's prefix. Focus changes go through setFocus, which keeps the
 * container's focusedField in step with the view's focus.
 */
package com.milerel.kclientlibv50;

import android.content.Context;
import android.view.View;
import android.widget.AbsoluteLayout;

/**
 * The base of every field of a form: its place per orientation, its look, its value and the
 * variables it writes.
 */
public abstract class FormField implements FocusableField {
    public enum Alignment {
        TOP_LEFT, TOP_CENTER, TOP_RIGHT, CENTER_LEFT, CENTER, CENTER_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT
    }

    public enum BorderStyle {
        NONE, STANDARD, CUSTOM
    }

    public interface Callback {
    }

    public FormActivity form;
    public FieldContainer container;
    public int fieldId;
    /**
     * The field's kind: 6 combo box, 9 table.
     */
    public int fieldType;
    public int fieldState;
    /**
     * One entry per orientation, indexed by form.orientation.
     */
    public FieldBounds[] posAndSize;
    public String defaultValue = "";
    public String value = "";
    public String text = "";
    public String caption = "";
    /**
     * Colours are RRRGGGBBB decimal text for CUtil.ParseColor: the default "-1" gives transparent
     * and "0" gives black.
     */
    public String backColor = "-1";
    public String textColor = "0";
    public String font = "";
    public String fontName = "";
    /**
     * The font style code: 1, 4, 5 and 6 are bold; 3, 4, 6 and 7 are italic.
     */
    public int fontStyle = 0;
    /**
     * Point sizes per orientation, 0 portrait and 1 landscape as FormActivity sets orientation;
     * scaleTextSize turns them into pixels.
     */
    public int[] fontSizes = {10, 10};
    public Alignment alignment = Alignment.CENTER_LEFT;
    public BorderStyle borderStyle = BorderStyle.STANDARD;
    public boolean enabled = true;
    public int viewId;
    public Callback callback;
    public String supportItem = "";
    public boolean reuseItems = false;
    /**
     * 2 when the value is a number.
     */
    public int mode = 0;
    /**
     * The global (0 to 999) and form (0 to 99) variables that receive the value; -1 for none.
     */
    public int actionKeyA = -1;
    public int actionKeyB = -1;

    /**
     * FormActivity calls this after place has set form, container and bounds, passing a null
     * reuseView.
     */
    public abstract boolean create(AbsoluteLayout parent, int id, Context context, View reuseView);

    public abstract boolean destroy();

    public abstract View getView();

    public abstract void setX(int x);

    public abstract void setY(int y);

    public abstract void setWidth(int width);

    public abstract void setHeight(int height);

    public abstract int getX();

    public abstract int getY();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract void updateLayout();

    public abstract void applyFont();

    public abstract void setBorderStyle(BorderStyle style);

    public abstract void setBackColor(String color);

    public abstract void setEvents(String events);

    public abstract void setCaption(String caption);

    public abstract void setVisible(boolean visible);

    public abstract void setEnabled(boolean enabled);

    public abstract void focus();

    public abstract int getItemCount();

    public void setTextColor(String color) {
        textColor = color;
    }

    public void setAlignment(Alignment align) {
        alignment = align;
    }

    public String getCaption() {
        return caption;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setSupportItem(String item) {
        supportItem = item;
    }

    public String getSupportItem() {
        return supportItem;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setFont(String font) {
        this.font = font;
        // Keeps the raw font text and its resolved name apart; form must already be set here, or
        // the prefix lookup fails.
        fontName = StringResolver.resolve(font, form.subProjectPrefix);
    }

    /**
     * The width of the drawn border on each side: 1 px for a standard border, 0 otherwise.
     */
    public void getBorderPaddings(IntHolder left, IntHolder top, IntHolder right, IntHolder bottom) {
        // Example: STANDARD puts 1 in all four holders, while NONE and CUSTOM put 0, so a custom
        // border adds no padding here.
        int size = borderStyle == BorderStyle.STANDARD ? 1 : 0;
        left.value = size;
        top.value = size;
        right.value = size;
        bottom.value = size;
    }

    @Override
    public void setFocus(FieldContainer owner, boolean focus) {
        // The field is recorded as focused before focus() moves the view's focus, so the owner
        // already names it when focus changes.
        if (focus) {
            owner.focusedField = this;
            focus();
        } else {
            // getView can be null before create, so the check lets an uncreated field still drop
            // its focus; the owner's focused field is cleared either way.
            if (getView() != null) {
                getView().clearFocus();
            }
            owner.focusedField = null;
        }
    }
}
