package com.cydelor.advanceditor.editbase.filter;

import android.content.Context;

/** Settings of the filter module: the application context the filters are read with. */
public class FilterConfig {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
