package com.cydelor.render;

import android.content.Context;

/** Stand-in for the render SDK's set-up (not served): the CPU render views need none. */
public class RenderSdk {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
