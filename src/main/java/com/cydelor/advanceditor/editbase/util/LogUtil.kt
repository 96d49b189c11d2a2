package com.cydelor.advanceditor.editbase.util

import android.util.Log

/**
 * Logger of the editor views. [log] formats its message with the args ("w=%d h=%d", w, h); the
 * other levels join their parts like Logger2.
 */
object LogUtil {
    private fun write(priority: Int, tag: String?, msg: Array<out Any?>) {
        if (priority < Log.WARN && !com.cydelor.common.utils.LogConfig.isLogEnabled()) return
        val text = if (msg.isEmpty()) tag.toString() else msg.joinToString(" ")
        Log.println(priority, if (msg.isEmpty()) "LogUtil" else tag ?: "LogUtil", text)
    }

    @JvmStatic fun d(tag: String?, vararg msg: Any?) = write(Log.DEBUG, tag, msg)
    @JvmStatic fun debug(tag: String?, vararg msg: Any?) = write(Log.DEBUG, tag, msg)
    @JvmStatic fun logD(tag: String?, vararg msg: Any?) = write(Log.DEBUG, tag, msg)
    @JvmStatic fun verbose(tag: String?, vararg msg: Any?) = write(Log.VERBOSE, tag, msg)
    @JvmStatic fun e(tag: String?, vararg msg: Any?) = write(Log.ERROR, tag, msg)
    @JvmStatic fun error(tag: String?, vararg msg: Any?) = write(Log.ERROR, tag, msg)

    @JvmStatic
    fun log(tag: String?, msg: String?, vararg args: Any?) =
        write(Log.DEBUG, tag, arrayOf(if (args.isEmpty() || msg == null) msg else String.format(msg, *args)))

}
