/*
 * Shows the string resource as a toast of the long duration.
 */
package com.cydelor.common.utils;

import android.content.Context;
import android.widget.Toast;

/** Shows a short tip. */
public class TipUtil {
    public static void showTip(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }
}
