package com.cydelor.render;

import android.content.Context;

public class RenderSdk {
    public static void init(Context a) { }
}
