package com.cydelor.common.utils

/** Guards against double taps: a tap within 500 ms of the last accepted one is fast. */
object DebounceUtils {
    private var lastClick = 0L

    @JvmStatic
    @Synchronized
    fun isFastClick(): Boolean {
        val now = System.currentTimeMillis()
        if (now - lastClick < 500) return true
        lastClick = now
        return false
    }
}
