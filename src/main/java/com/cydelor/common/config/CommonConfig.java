package com.cydelor.common.config;

import android.content.Context;

/** Settings of the common module: the application context and the debug switch. */
public class CommonConfig {
    private static Context context;
    private static boolean debug;

    public static void init(Context ctx) { context = ctx.getApplicationContext(); }
    public static Context getContext() { return context; }
    public static void setDebug(boolean value) { debug = value; }
    public static boolean isDebug() { return debug; }
}
