package com.cydelor.common.utils

import android.util.Log

/** Debug logger of the component and photo-editor code. [log] formats its message with the args. */
object LogUtils {
    @JvmStatic fun d(tag: String?, vararg msg: Any?) = Logger2.write(Log.DEBUG, tag, msg)

    @JvmStatic
    fun log(tag: String?, msg: String?, vararg args: Any?) =
        Logger2.write(Log.DEBUG, tag, arrayOf(if (args.isEmpty() || msg == null) msg else String.format(msg, *args)))

    /** Logs an error when [condition] is false. */
    @JvmStatic
    fun assertTrue(condition: Boolean) {
        if (!condition) Logger2.write(Log.ERROR, "LogUtils", arrayOf("assertion failed", Throwable().stackTrace.getOrNull(1)))
    }
}
