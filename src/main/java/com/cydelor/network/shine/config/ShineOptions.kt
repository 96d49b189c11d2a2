/*
 * Global settings, which can only be made through Builder because the constructor is private.
 * baseUrl and packageName default to empty strings, logging follows ShineConfig's defaults, and
 * there is no exception listener until one is added.
 */
package com.cydelor.network.shine.config

import com.cydelor.network.shine.exception.RequestException

/**
 * Settings shared by every ShineKit request: the default base url, logging and the exception hook.
 */
class ShineOptions private constructor(
    val baseUrl: String,
    val packageName: String,
    val logEnable: Boolean,
    val logTag: String,
    val onException: ((RequestException) -> Unit)?
) {
    class Builder {
        private var baseUrl = ""
        private var packageName = ""
        private var logEnable = ShineConfig.DEFAULT_LOG_ENABLE
        private var logTag = ShineConfig.DEFAULT_LOG_TAG
        private var onException: ((RequestException) -> Unit)? = null

        fun baseUrl(url: String) = apply { baseUrl = url }
        fun packageName(name: String) = apply { packageName = name }
        fun enableLog(enable: Boolean) = apply { logEnable = enable }
        fun logTag(tag: String) = apply { logTag = tag }
        /**
         * Holds a single listener: a second call replaces the first instead of adding to it.
         */
        fun addExceptionListener(listener: (RequestException) -> Unit) = apply { onException = listener }
        fun build() = ShineOptions(baseUrl, packageName, logEnable, logTag, onException)
    }
}
