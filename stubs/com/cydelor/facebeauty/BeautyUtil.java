package com.cydelor.facebeauty;

import android.content.Context;

/** Stand-in for the face beauty SDK's set-up (not served): the CPU beauty effects need none. */
public class BeautyUtil {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
