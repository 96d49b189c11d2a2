package com.cydelor.facebeauty;

import android.content.Context;

/** Stand-in for the BeautyUtil class of an outside engine/SDK that is not served: only the members this app calls. */
public class BeautyUtil {
    public static void init(Context a) { }
}
