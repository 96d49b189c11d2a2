package com.cydelor.mediabridgelib.util;

import android.content.Context;

/** Stand-in for the media bridge SDK's filter set-up (not served): keeps the context. */
public class FilterUtil {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
