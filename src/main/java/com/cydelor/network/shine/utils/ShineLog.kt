/*
 * Wraps android.util.Log at five levels. Each call writes only while ShineKit.options.logEnable is
 * true, tags the entry with ShineKit.options.logTag unless a tag is passed, and logs the payload's
 * toString().
 */
package com.cydelor.network.shine.utils

import android.util.Log
import com.cydelor.network.shine.ShineKit

object ShineLog {
    /**
     * The default tag is evaluated on each call, so a later change to ShineKit.options.logTag
     * applies to the next log line.
     */
    fun d(tag: String = ShineKit.options.logTag, log: Any) {
        if (!ShineKit.options.logEnable) {
            return
        }
        Log.d(tag, log.toString())
    }

    fun e(tag: String = ShineKit.options.logTag, log: Any) {
        if (!ShineKit.options.logEnable) {
            return
        }
        Log.e(tag, log.toString())
    }

    fun i(tag: String = ShineKit.options.logTag, log: Any) {
        if (!ShineKit.options.logEnable) {
            return
        }
        Log.i(tag, log.toString())
    }

    fun v(tag: String = ShineKit.options.logTag, log: Any) {
        if (!ShineKit.options.logEnable) {
            return
        }
        Log.v(tag, log.toString())
    }

    fun w(tag: String = ShineKit.options.logTag, log: Any) {
        if (!ShineKit.options.logEnable) {
            return
        }
        Log.w(tag, log.toString())
    }
}
