/*
 * Holds a field's x, y, width and height in design units, set and read through plain accessors;
 * FormField keeps one of these per orientation in posAndSize.
 */
package com.milerel.kclientlibv50;

/**
 * A field's place and size in design units, for one orientation.
 */
public class FieldBounds {
    int x;
    int y;
    int width;
    int height;

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Left and top return x and y unchanged, so the box is anchored at its top-left corner.
     */
    public int getLeft() {
        return x;
    }

    public int getTop() {
        return y;
    }
}
