/*
 * Holds process-wide SDK state that init sets (the application context and the auto-config flag)
 * and a single-thread executor. It also holds stored end times for one-day, three-day and one-week
 * windows, which decide whether callbacks run. initTimeWindows writes an end only where the stored
 * one is <= 0, so the windows start at the first call and later calls leave them unchanged.
 */
package com.cydelor.iaa.sdk.common

import android.content.Context
import com.cydelor.common.utils.Logger2
import com.cydelor.iaa.sdk.IaaTimeStore
import java.util.concurrent.Executor
import java.util.concurrent.Executors

internal object IaaInitializer {

    private const val TAG = "IaaInitializer"

    /**
     * Tasks run one at a time, in submission order.
     */
    val executor: Executor by lazy { Executors.newSingleThreadExecutor() }

    @Volatile
    var appContext: Context? = null
        private set

    @Volatile
    var autoConfig = false
        private set

    fun initTimeWindows() {
        if (IaaTimeStore.getOneWeekEnd() <= 0) {
            // Example: with currentTime() at 1000, both week ends become 1000 + 604800 = 605800.
            val end = IaaTimeStore.currentTime() + 7 * 86400
            IaaTimeStore.setOneWeekEnd(end)
            IaaTimeStore.setOneWeekEndUnModified(end)
        }
        if (IaaTimeStore.getOneDayEnd() <= 0) {
            IaaTimeStore.setOneDayEnd(IaaTimeStore.currentTime() + 86400)
        }
        if (IaaTimeStore.getThreeDayEnd() <= 0) {
            IaaTimeStore.setThreeDayEnd(IaaTimeStore.currentTime() + 3 * 86400)
        }
    }

    fun init(context: Context, enableAutoConfig: Boolean) {
        appContext = context
        autoConfig = enableAutoConfig
        Logger2.log(TAG, "Enable auto config? $enableAutoConfig")
    }

    fun runIfWithinOneDay(function: (() -> Unit)?) {
        // The bound is inclusive, so a callback still runs when the time equals the stored end; a
        // null callback does nothing.
        if (IaaTimeStore.currentTime() <= IaaTimeStore.getOneDayEnd()) {
            function?.invoke()
        }
    }

    fun runIfWithinOneWeek(function: (() -> Unit)?) {
        if (IaaTimeStore.currentTime() <= IaaTimeStore.getOneWeekEnd()) {
            function?.invoke()
        }
    }

    fun runIfWithinOneWeekUnmodified(function: (() -> Unit)?) {
        if (IaaTimeStore.currentTime() <= IaaTimeStore.getOneWeekEndUnModified()) {
            function?.invoke()
        }
    }
}
