package com.cydelor.mediabridgelib;

import android.content.Context;

public class MediaBridgeSDK {
    public static void init(Context a, boolean b) { }
}
