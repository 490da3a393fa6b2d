/*
 * Lays out header children at absolute positions and, once they are drawn, can outline the whole
 * area in dark grey.
 */
package com.milerel.kclientlibv50;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;

/**
 * The table's area of header buttons and lists; bordered draws a 1-px frame around it.
 */
public class HeaderLayout extends AbsoluteLayout {
    public boolean bordered = false;
    final Paint frame = new Paint();

    public HeaderLayout(FormActivity form, AttributeSet attrs, Context context) {
        super(context, attrs);
        frame.setStyle(Paint.Style.STROKE);
        frame.setColor(Color.DKGRAY);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (bordered) {
            // The far edges are inset by one pixel so the stroke stays inside the view's bounds.
            // Drawing after super places the frame over the children.
            canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, frame);
        }
    }
}
