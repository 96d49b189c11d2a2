package com.cydelor.common.utils

import android.os.Bundle
import android.util.Log
import analytics.Analytics

/**
 * Hidden debug switch of the settings page: while on, every analytics event is written to the
 * log.
 */
object StatLogger {
    private const val TAG = "StatLogger"
    private var enabled = false
    private val sink = object : Analytics.Sink {
        override fun onEvent(name: String, params: Bundle) {
            Log.d(TAG, "$name $params")
        }
    }

    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        if (this.enabled == enabled) return
        this.enabled = enabled
        if (enabled) Analytics.addSink(sink) else Analytics.removeSink(sink)
    }

    @JvmStatic
    fun isEnabled(): Boolean = enabled
}
