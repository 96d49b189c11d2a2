/*
 * Converts dp to pixels by the display density, rounding to the nearest pixel. For example, 10 dp
 * at density 2.625 gives 26.25 + 0.5, truncated to 26.
 */
package com.cydelor.common.util;

import android.content.Context;

/** Converts density-independent pixels to pixels. */
public class DisplayUtil {
    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dpToPx(Context context, float dp) {
        return dp2px(context, dp);
    }
}
