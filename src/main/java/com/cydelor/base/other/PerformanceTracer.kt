/*
 * Keeps named Firebase performance traces in one map and ends them on request. Both methods lock
 * on the object, so they never change the map at the same time.
 */
package com.cydelor.base.other

import com.google.firebase.perf.metrics.Trace
import com.cydelor.common.utils.Logger2

object PerformanceTracer {
    private val traces: HashMap<String, Trace> = HashMap()

    @Synchronized
    fun clearTraces() {
        val TAG = "GxPerformance"
        Logger2.debug(TAG, "To clear.  size = ${traces.size}")
        if (traces.isNotEmpty()) {
            for ((key, value) in traces) {
                Logger2.debug(TAG, "Clear. key $key cleared.")
                // Traces ended in bulk are tagged with state cancel before they stop, which sets
                // them apart from those ended by stopTrace.
                value.putAttribute("state", "cancel")
                value.stop()
            }
        }
        traces.clear()
    }

    @Synchronized
    fun stopTrace(traceName: String?) {
        val TAG = "GxPerformance"
        Logger2.debug(TAG, "To stop trace. $traceName")
        // A null or empty name, or an empty map, ends the call with nothing stopped.
        if (traceName.isNullOrEmpty() || traces.isEmpty()) {
            return
        }
        val trace = traces[traceName]
        if (trace != null) {
            trace.stop()
            traces.remove(traceName)
            Logger2.info(TAG, "Stop trace $traceName success.")
        } else {
            Logger2.info(TAG, "Stop trace $traceName NOT found.")
        }
    }
}
