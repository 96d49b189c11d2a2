package com.cydelor.base

import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.ProcessUtils

/** Screen and process state helpers of the base module. */
object FullscreenHelper {

    /** Which of the app's processes this is. */
    object ProcessStateHolder {
        /** Whether this is the app's ":gms" process (which keeps its config in the default store). */
        @JvmStatic
        fun isGMSProcess(): Boolean {
            val context = AppContextHolder.appContext ?: return false
            return ProcessUtils.getProcessName(context)?.endsWith(":gms") == true
        }
    }
}
