package com.cydelor.advanceditor.photoedit.frame;

/** What the frame editor reports when a frame is confirmed. */
public class FrameState {
    public static String name;
    public static float rotateDegree;
    public static boolean scaling;
    public static boolean xTurn;
    public static boolean yTurn;

    public static void reset() {
        name = null;
        rotateDegree = 0;
        scaling = false;
        xTurn = false;
        yTurn = false;
    }
}
