package com.cydelor.common.eventcollector

import analytics.Analytics

/** The old editors' event calls (advanced editor views); each is an event of the app's Analytics. The first argument is the caller's context of any kind; it is not needed. */
object EventCollector {
    @JvmStatic
    fun onEvent(context: Any?, name: String) = Analytics.onEvent(name)

    @JvmStatic
    fun onEvent(context: Any?, name: String, params: Map<String, *>?) = Analytics.onEvent(name, params)
}
