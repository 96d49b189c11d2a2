package com.cydelor.editor.stroke

import android.os.SystemClock

/** Keeps a repeated warning from stacking up: one toast per [INTERVAL_MS]. */
object ToastLimiter {
    private const val INTERVAL_MS = 2000L
    private var last = -INTERVAL_MS

    @JvmStatic
    @Synchronized
    fun isAvailable(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (now - last < INTERVAL_MS) return false
        last = now
        return true
    }
}
