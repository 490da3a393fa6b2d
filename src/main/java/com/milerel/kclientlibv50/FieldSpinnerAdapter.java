/*
 * Feeds a combo box its labels plus one extra slot after them that shows the field's caption, and
 * styles every row, closed or dropped down, with the field's typeface, text style flags, gravity,
 * colour and scaled text size.
 */
package com.milerel.kclientlibv50;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * The items of a combo box and, one past them, the no-selection slot that shows the caption.
 */
public class FieldSpinnerAdapter extends ArrayAdapter<String> {
    SpinnerField field;
    FormActivity form;

    public FieldSpinnerAdapter(SpinnerField field, FormActivity form, int resource, String[] labels) {
        super(form, resource, labels);
        this.field = field;
        this.form = form;
    }

    @Override
    public int getCount() {
        // One more than the labels: with three labels the count is 4, and position 3 gives the
        // caption through getItem.
        return super.getCount() + 1;
    }

    @Override
    public String getItem(int position) {
        return position < super.getCount() ? super.getItem(position) : field.caption;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return style(super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return style(super.getDropDownView(position, convertView, parent));
    }

    View style(View view) {
        // The row layout passed as resource must itself be a TextView for this cast to hold.
        TextView textView = (TextView) view;
        textView.setTypeface(field.typeface, field.textStyleFlags);
        textView.setGravity(field.gravity);
        textView.setTextColor(CUtil.ParseColor(field.textColor, form.subProjectPrefix));
        // Picks the size for the form's current orientation, converts points with scaleTextSize
        // and applies it in the unit CDadosCarregados.textSizeUnit names.
        textView.setTextSize(CDadosCarregados.textSizeUnit, form.scaleTextSize(field.fontSizes[form.orientation]));
        return textView;
    }
}
