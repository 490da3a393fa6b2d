/*
 * Keeps two row lists vertically in step by matching the first visible row and its pixel offset.
 */
package com.milerel.kclientlibv50;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A list of a table's rows; linked with another, scrolling one scrolls the other to the same row.
 */
public class ScrollableListView extends ListView {
    ListTableControl table;

    public ScrollableListView(ListTableControl table, FormActivity form) {
        super(form);
        this.table = table;
    }

    /**
     * Links one direction only: call it on each list with the other to keep both in step.
     */
    public void linkWith(final ScrollableListView other) {
        setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                View top = getChildAt(0);
                // An empty list has no child, so the offset is taken as 0.
                int offset = top == null ? 0 : top.getTop();
                View otherTop = other.getChildAt(0);
                // The other list is moved only when its row or offset differs. Otherwise two lists
                // linked both ways would keep re-triggering each other's scroll listener.
                if (other.getFirstVisiblePosition() != first || otherTop != null && otherTop.getTop() != offset) {
                    other.setSelectionFromTop(first, offset);
                }
            }
        });
    }
}
