package com.cydelor.common.utils

import android.content.pm.ApplicationInfo

/** Whether this is a debuggable build of the app (false before AppContextHolder is set). */
object DebugUtils {
    @JvmStatic
    fun isDebug(): Boolean {
        val context = AppContextHolder.appContext ?: return false
        return context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }
}
