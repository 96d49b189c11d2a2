package com.cydelor.common.utils;

import android.content.Context;
import android.widget.Toast;

/** Shows a toast from a string resource. */
public class ToastHelper {
    public static void show(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
