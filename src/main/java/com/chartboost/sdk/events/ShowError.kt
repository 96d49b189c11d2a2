/*
 * Describes a show failure by a code with a numeric value; the exception defaults to null.
 */
package com.chartboost.sdk.events

class ShowError(val code: Code, private val exception: Exception? = null) {
    enum class Code(val errorCode: Int) { INTERNAL(0), SESSION_NOT_STARTED(7), AD_ALREADY_VISIBLE(8), INTERNET_UNAVAILABLE(25), PRESENTATION_FAILURE(33), NO_CACHED_AD(34), BANNER_DISABLED(36), BANNER_VIEW_IS_DETACHED(37) }
}
