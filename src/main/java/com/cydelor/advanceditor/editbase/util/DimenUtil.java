/*
 * Forwards dp-to-px conversion to DensityHelper, with the same rounding.
 */
package com.cydelor.advanceditor.editbase.util;

import android.content.Context;

/** dp to px. */
public class DimenUtil {
    public static int dpToPx(Context context, float dp) {
        return DensityHelper.dp2px(context, dp);
    }
}
