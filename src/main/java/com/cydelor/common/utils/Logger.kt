/*
 * Forwards each call to Logger2.write with a fixed priority: d, debug and log as DEBUG, info as
 * INFO, w as WARN and e as ERROR. With LogConfig off, only w and e still print.
 */
package com.cydelor.common.utils

import android.util.Log

/** Older logger used by the ad and open-ad code; writes through Logger2. */
object Logger {
    @JvmStatic fun d(tag: String?, vararg msg: Any?) = Logger2.write(Log.DEBUG, tag, msg)
    @JvmStatic fun debug(tag: String?, vararg msg: Any?) = Logger2.write(Log.DEBUG, tag, msg)
    @JvmStatic fun log(tag: String?, vararg msg: Any?) = Logger2.write(Log.DEBUG, tag, msg)
    @JvmStatic fun info(tag: String?, vararg msg: Any?) = Logger2.write(Log.INFO, tag, msg)
    @JvmStatic fun w(tag: String?, vararg msg: Any?) = Logger2.write(Log.WARN, tag, msg)
    @JvmStatic fun e(tag: String?, vararg msg: Any?) = Logger2.write(Log.ERROR, tag, msg)
}
