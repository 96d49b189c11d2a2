package com.cydelor.base.debug

/** Whether this is the debug assembly of the app. This build is the release assembly. */
object DebugAssemblyUtils {
    @JvmStatic
    fun isDebug(): Boolean = false
}
