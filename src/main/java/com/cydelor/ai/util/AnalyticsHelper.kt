package com.cydelor.ai.util

import analytics.Analytics

/** Hands the AI tasks' events to the app's analytics. */
object AnalyticsHelper {
    @JvmStatic
    fun track(event: String, params: Map<String, String>?) {
        Analytics.onEvent(event, params)
    }
}
