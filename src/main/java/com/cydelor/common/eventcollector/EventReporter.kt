package com.cydelor.common.eventcollector

import analytics.Analytics

/** The editor base views' event calls; each is an event of the app's Analytics. The first argument is the caller's context of any kind; it is not needed. */
object EventReporter {
    @JvmStatic
    fun onEvent(context: Any?, name: String) = Analytics.onEvent(name)

    @JvmStatic
    fun onEvent(context: Any?, name: String, params: Map<String, *>?) = Analytics.onEvent(name, params)

    /** An event with one parameter. */
    @JvmStatic
    fun onEvent(context: Any?, name: String, key: String, value: String?) = Analytics.onEvent(name, mapOf(key to value))
}
