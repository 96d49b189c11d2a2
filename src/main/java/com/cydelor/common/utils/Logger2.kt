package com.cydelor.common.utils

import android.util.Log

/** The app's log: each level writes to android.util.Log under the given tag. */
object Logger2 {
    @JvmStatic fun log(tag: String?, msg: String?) { Log.i(tag, msg ?: "") }
    @JvmStatic fun debug(tag: String?, msg: String?) { Log.d(tag, msg ?: "") }
    @JvmStatic fun d(tag: String?, msg: String?) { Log.d(tag, msg ?: "") }
    @JvmStatic fun info(tag: String?, msg: String?) { Log.i(tag, msg ?: "") }
    @JvmStatic fun i(tag: String?, msg: String?) { Log.i(tag, msg ?: "") }
    @JvmStatic fun warn(tag: String?, msg: String?) { Log.w(tag, msg ?: "") }
    @JvmStatic fun error(tag: String?, msg: String?) { Log.e(tag, msg ?: "") }
    @JvmStatic fun e(tag: String?, msg: String?) { Log.e(tag, msg ?: "") }
}
