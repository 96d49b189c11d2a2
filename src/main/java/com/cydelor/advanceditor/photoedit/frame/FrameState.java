package com.cydelor.advanceditor.photoedit.frame;

public class FrameState {
    public static Object name;
    public static Object rotateDegree;
    public static Object xTurn;
    public static Object yTurn;
    public static boolean scaling;
    public static void reset() { }
}
