package com.cydelor.beautyedit.stat;

import android.content.Context;

public class EventSender {
    public static void onEvent(Context a, String b) { }
}
