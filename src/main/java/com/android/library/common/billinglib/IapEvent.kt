package com.android.library.common.billinglib

/** Receives the billing library's events (the app hands them to its analytics). */
interface IapEvent {
    fun onEvent(name: String, params: Map<String, String> = emptyMap())
}
