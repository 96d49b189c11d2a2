package com.cydelor.base.other

import android.os.SystemClock
import com.cydelor.common.utils.Logger2

/**
 * Measures named spans of work and logs how long each took.
 */
object PerfTracer {
    private val starts = HashMap<String, Long>()

    @JvmStatic
    fun beginTrace(name: String) {
        starts[name] = SystemClock.elapsedRealtime()
    }

    @JvmStatic
    fun endTrace(name: String) {
        val start = starts.remove(name) ?: return
        Logger2.debug("PerfTracer", "$name took ${SystemClock.elapsedRealtime() - start} ms")
    }
}
