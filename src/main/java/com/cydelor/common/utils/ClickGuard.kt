package com.cydelor.common.utils

import android.os.SystemClock

/**
 * Guards against double clicks: a click is allowed when the last allowed one is at least the
 * interval (500 ms unless given) ago.
 */
object ClickGuard {
    const val DEFAULT_INTERVAL = 500L
    private var lastClickTime = 0L

    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun isClickAllowed(interval: Long = DEFAULT_INTERVAL): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (lastClickTime != 0L && now - lastClickTime < interval) return false
        lastClickTime = now
        return true
    }

    /** Forgets the last click (a new screen session, or a test's start). */
    @JvmStatic @Synchronized fun reset() { lastClickTime = 0L }

    @JvmStatic fun canClick(): Boolean = isClickAllowed()
    @JvmStatic fun isValidClick(): Boolean = isClickAllowed()
    @JvmStatic fun check(): Boolean = isClickAllowed()
    @JvmStatic fun isAllowed(): Boolean = isClickAllowed()
}
