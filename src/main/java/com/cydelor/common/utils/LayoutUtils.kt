package com.cydelor.common.utils

import android.content.Context
import android.os.Environment
import android.os.StatFs
import android.view.View
import java.util.Locale

/** Locale, layout direction and free storage, as the screens lay out and the servers ask. */
object LayoutUtils {
    /** The locale of the app's resources. */
    @JvmStatic
    fun getLocale(): Locale = AppContextHolder.getContext().resources.configuration.locales[0]

    @JvmStatic
    fun isRtl(context: Context?): Boolean =
        context?.resources?.configuration?.layoutDirection == View.LAYOUT_DIRECTION_RTL

    /** Free bytes in the app's data storage. */
    @JvmStatic
    fun getAvailableStorage(): Long = StatFs(Environment.getDataDirectory().path).availableBytes
}
