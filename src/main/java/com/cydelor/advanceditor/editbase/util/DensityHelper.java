/*
 * Converts dp to pixels by screen density, rounding to nearest.
 */
package com.cydelor.advanceditor.editbase.util;

import android.content.Context;

/** dp to px. */
public class DensityHelper {
    public static int dp2px(Context context, float dp) {
        // Example: 10 dp at density 2.625 gives 26.75, cast to 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
