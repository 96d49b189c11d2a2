package com.cydelor.render;

import android.content.Context;

public class RenderInitializer {
    public static void init(Context a) { }
}
