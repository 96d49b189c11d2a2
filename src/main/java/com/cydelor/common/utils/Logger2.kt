/*
 * Writes lines through Log.println, dropping levels below WARN while LogConfig is off. The named
 * entry points differ only in the priority they pass to write, which Logger and LogUtils also
 * call. A map of named start times lets start and end measure elapsed time.
 */
package com.cydelor.common.utils

import android.os.SystemClock
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * The app's logger: every level writes to android.util.Log. The message parts after the tag are
 * joined with spaces; a call with only one argument logs it under the tag "Logger2".
 */
object Logger2 {
    private const val DEFAULT_TAG = "Logger2"
    /**
     * A concurrent map, so timers can start and end on different threads; a repeated start under
     * the same name restarts that timer.
     */
    private val startTimes = ConcurrentHashMap<String, Long>()

    internal fun write(priority: Int, tag: String?, parts: Array<out Any?>) {
        if (priority < Log.WARN && !LogConfig.isLogEnabled()) return
        // With no parts, the tag itself is the message, so print("hi") logs "hi" under Logger2.
        // Otherwise each part goes through toString, a null part giving "null", and the parts are
        // joined with spaces: d("T", 1, "a") logs "1 a" under T.
        val (t, msg) = if (parts.isEmpty()) DEFAULT_TAG to (tag ?: "null")
        else (tag ?: DEFAULT_TAG) to parts.joinToString(" ") { it.toString() }
        Log.println(priority, t, msg)
    }

    @JvmStatic fun v(tag: String?, vararg msg: Any?) = write(Log.VERBOSE, tag, msg)
    @JvmStatic fun verbose(tag: String?, vararg msg: Any?) = write(Log.VERBOSE, tag, msg)
    @JvmStatic fun trace(tag: String?, vararg msg: Any?) = write(Log.VERBOSE, tag, msg)
    @JvmStatic fun d(tag: String?, vararg msg: Any?) = write(Log.DEBUG, tag, msg)
    @JvmStatic fun debug(tag: String?, vararg msg: Any?) = write(Log.DEBUG, tag, msg)
    @JvmStatic fun log(tag: String?, vararg msg: Any?) = write(Log.DEBUG, tag, msg)
    @JvmStatic fun print(msg: Any?) = write(Log.DEBUG, msg?.toString(), emptyArray())
    @JvmStatic fun logAll(tag: String?, vararg msg: Any?) = write(Log.DEBUG, tag, msg)
    @JvmStatic fun logValue(name: String?, value: Any?) = write(Log.DEBUG, DEFAULT_TAG, arrayOf("$name = $value"))
    @JvmStatic fun i(tag: String?, vararg msg: Any?) = write(Log.INFO, tag, msg)
    @JvmStatic fun info(tag: String?, vararg msg: Any?) = write(Log.INFO, tag, msg)
    @JvmStatic fun w(tag: String?, vararg msg: Any?) = write(Log.WARN, tag, msg)
    @JvmStatic fun warn(tag: String?, vararg msg: Any?) = write(Log.WARN, tag, msg)
    @JvmStatic fun e(tag: String?, vararg msg: Any?) = write(Log.ERROR, tag, msg)
    @JvmStatic fun error(tag: String?, vararg msg: Any?) = write(Log.ERROR, tag, msg)

    /** Starts a named timer; [end] logs the milliseconds since. */
    @JvmStatic
    fun start(name: String) {
        startTimes[name] = SystemClock.elapsedRealtime()
    }

    @JvmStatic
    fun end(name: String): Long {
        // The entry is removed here, so each start is measured once; an unknown or already ended
        // name returns -1 and logs nothing.
        val begin = startTimes.remove(name) ?: return -1
        val cost = SystemClock.elapsedRealtime() - begin
        write(Log.DEBUG, name, arrayOf("cost ${cost}ms"))
        return cost
    }
}
