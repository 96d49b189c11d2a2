package com.chartboost.sdk.events

/** Why an ad could not be cached (loaded). */
class CacheError(val code: Code, private val exception: Exception? = null) {
    enum class Code(val errorCode: Int) { INTERNAL(0), SESSION_NOT_STARTED(7) }
}
