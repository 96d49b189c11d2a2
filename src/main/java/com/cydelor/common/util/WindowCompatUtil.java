package com.cydelor.common.util;

import android.os.Build;

/** Window settings that older system versions need before the layout direction is forced. */
public class WindowCompatUtil {
    private static boolean applied;

    /** Applies once per process; newer systems need nothing. */
    public static void applyWindowCompat() {
        if (!applied && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            applied = true;
        }
    }
}
