package com.cydelor.advanceditor.editbase.config;

/** The editor base module's debug switch. */
public class EditBaseConfig {
    private static boolean debug;

    public static void setDebug(boolean value) { debug = value; }
    public static boolean isDebug() { return debug; }
}
