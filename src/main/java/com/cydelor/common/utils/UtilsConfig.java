package com.cydelor.common.utils;

/** The debug switch of the utility classes. */
public class UtilsConfig {
    private static boolean debug;

    public static void setDebug(boolean value) { debug = value; }
    public static boolean isDebug() { return debug; }
}
