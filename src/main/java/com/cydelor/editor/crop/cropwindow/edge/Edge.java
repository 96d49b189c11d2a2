package com.cydelor.editor.crop.cropwindow.edge;

/**
 * The four edges of the crop window, each holding its coordinate in the crop view. They are
 * shared: the crop view draws and moves them, and the screens save, restore and set them.
 */
public enum Edge {
    LEFT,
    TOP,
    RIGHT,
    BOTTOM;

    private float coordinate;

    public float getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(float coordinate) {
        this.coordinate = coordinate;
    }

    /** The crop window's width. */
    public static float getWidth() {
        return RIGHT.getCoordinate() - LEFT.getCoordinate();
    }

    /** The crop window's height. */
    public static float getHeight() {
        return BOTTOM.getCoordinate() - TOP.getCoordinate();
    }
}
