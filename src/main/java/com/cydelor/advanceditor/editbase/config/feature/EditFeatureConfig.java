package com.cydelor.advanceditor.editbase.config.feature;

/** The editor feature module's debug switch. */
public class EditFeatureConfig {
    private static boolean debug;

    public static void setDebug(boolean value) { debug = value; }
    public static boolean isDebug() { return debug; }
}
