package com.cydelor.ai.util

import analytics.Analytics

/** Hands the AI tasks' events to the app's analytics. */
object AnalyticsHelper {
    @JvmStatic
    fun track(event: String, params: Map<String, String>?) {
        Analytics.onEvent(event, params)
    }

    /** [track] under the name the makeup task calls it by. */
    @JvmStatic
    fun onEvent(event: String, params: Map<String, String>?) = track(event, params)
}
