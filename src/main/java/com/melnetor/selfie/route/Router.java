package com.melnetor.selfie.route;

import android.content.Context;

public class Router {
    public static void addModuleName(String a, String b, String c) { }
    public static void enableLog(boolean a) { }
    public static void init(Context a) { }
}
