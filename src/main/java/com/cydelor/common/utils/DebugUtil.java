package com.cydelor.common.utils;

/** The debug switch of the editor screens. */
public class DebugUtil {
    private static boolean debugMode;

    public static void setDebugMode(boolean debug) { debugMode = debug; }
    public static boolean isDebugMode() { return debugMode; }
}
