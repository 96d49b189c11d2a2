package com.cydelor.common.utils

import android.content.res.Resources

object DisplayUtils {
    /** The width, in px, that a two-column grid cell takes: half the screen. */
    @JvmStatic
    fun getTargetSize(): Int = Resources.getSystem().displayMetrics.widthPixels / 2
}
