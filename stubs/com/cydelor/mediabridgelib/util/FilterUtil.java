package com.cydelor.mediabridgelib.util;

import android.content.Context;

public class FilterUtil {
    public static void init(Context a) { }
}
