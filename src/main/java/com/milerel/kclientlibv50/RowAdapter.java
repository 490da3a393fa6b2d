/*
 * Builds each row view fresh on request, as a horizontal LinearLayout. It holds one TextView for
 * each visible column in the slot range owned by the list that asks. Cells are coloured per cell
 * when multiRow is set, and the selected row uses the selection colours.
 */
package com.milerel.kclientlibv50;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The rows of a table as the UI knows them: one TextView per visible column of the list that
 * asks.
 */
public class RowAdapter extends BaseAdapter {
    ListTableControl table;

    public RowAdapter(ListTableControl table) {
        this.table = table;
    }

    @Override
    public int getCount() {
        // Read at each call, so the row count follows pendingRowUpdates. getView indexes
        // cellValues by position, so this count must not exceed the rows held there.
        return table.pendingRowUpdates.get();
    }

    @Override
    public Object getItem(int position) {
        // The position stands for the item, because rows are built from the table's arrays and not
        // from item objects.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FormActivity form = table.form;
        LinearLayout row = new LinearLayout(form);
        row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, table.rowHeight));
        // Frozen columns are in listLeft and the rest in listRight; every column is in listLeft
        // when none is frozen.
        int first = parent == table.listRight ? table.frozenColumns : 0;
        // With 2 frozen columns out of 6, listLeft renders slots 0 to 1 and listRight renders
        // slots 2 to 5. With none frozen, listLeft takes slots 0 to 5.
        int last = table.frozenColumns > 0 && parent != table.listRight ? table.frozenColumns : table.columnCount;
        // The holders start with the table-wide colours. getCellColors may overwrite them, and any
        // value it sets carries over to later cells of the row unless it is set again.
        IntHolder back = new IntHolder(table.backgroundColor);
        IntHolder fore = new IntHolder(CUtil.ParseColor(table.textColor, form.subProjectPrefix));
        for (int i = first; i < last; i++) {
            // columnOrder maps a display slot to a column index; col indexes every per-column
            // array.
            int col = table.columnOrder[i];
            if (table.columnVisible[col] == 0) {
                continue;
            }
            if (table.multiRow) {
                table.getCellColors(position, col, back, fore);
            }
            TextView cell = new TextView(form);
            cell.setSingleLine(!table.wrapRows);
            cell.setText(table.formatCell(position, col, table.cellValues[col][position]));
            // Alignment 2 centres the text, 3 right-aligns it, and any other value left-aligns it.
            cell.setGravity(Gravity.CENTER_VERTICAL | (table.columnAlign[col] == 2 ? Gravity.CENTER_HORIZONTAL : table.columnAlign[col] == 3 ? Gravity.RIGHT : Gravity.LEFT));
            cell.setTypeface(table.cellTypeface, table.textStyleFlags);
            cell.setTextSize(CDadosCarregados.textSizeUnit, form.scaleTextSize(table.fontSizes[form.orientation]));
            // The selected row ignores per-cell colours and shows defaultTextColor on selectColor.
            cell.setTextColor(position == table.selectedRow ? table.defaultTextColor : fore.value);
            cell.setBackgroundColor(position == table.selectedRow ? table.selectColor : back.value);
            cell.setPadding(4, 0, 4, 0);
            // Each cell gets its column's width, so the row is as wide as its visible columns
            // together.
            row.addView(cell, new LinearLayout.LayoutParams(table.columnWidths[col], table.rowHeight));
        }
        return row;
    }
}
