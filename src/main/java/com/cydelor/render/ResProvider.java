package com.cydelor.render;

import android.content.Context;

public class ResProvider {
    public static void setContext(Context a) { }
}
