/*
 * Reads pixel width and height from the display metrics of the AppContextHolder Context, and
 * reports right-to-left layout from a given Context's configuration; isRTL forwards to isRtl.
 */
package com.cydelor.common.utils

import android.content.Context
import android.view.View

/** Screen size of the app's display and the layout direction. */
object ScreenUtils {
    @JvmStatic fun getScreenWidth(): Int = AppContextHolder.getContext().resources.displayMetrics.widthPixels
    @JvmStatic fun getScreenHeight(): Int = AppContextHolder.getContext().resources.displayMetrics.heightPixels

    @JvmStatic
    fun isRtl(context: Context): Boolean =
        context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL

    @JvmStatic fun isRTL(context: Context): Boolean = isRtl(context)
}
