package com.cydelor.common.eventcollector.auto

import android.content.Context
import com.cydelor.moblie.universal_track.UniversalTracker
import com.cydelor.moblie.universal_track.bean.ClickEventData

/** Logs the taps that AutoEventCollectorActivity sees, as click events of the tracker. */
object AutoEventLogger {
    /** Taps are logged once the tracker runs in this process. */
    @JvmStatic
    fun isEnabled(): Boolean = UniversalTracker.getInstance().isInitialized()

    @JvmStatic
    fun logEvent(context: Context, eventKey: String) {
        UniversalTracker.getInstance().trackEvent(ClickEventData().apply { this.eventKey = eventKey })
    }
}
