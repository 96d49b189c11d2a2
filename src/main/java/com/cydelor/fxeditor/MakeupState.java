package com.cydelor.fxeditor;

/** One makeup layer to draw: its type, picture and strength (an empty path clears the layer). */
public class MakeupState {
    public final int type;
    public final String path;
    public final float strength;

    public MakeupState(int type, String path, float strength) {
        this.type = type;
        this.path = path;
        this.strength = strength;
    }
}
