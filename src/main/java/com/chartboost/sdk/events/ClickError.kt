/*
 * Describes a click failure by a code that carries a numeric value.
 */
package com.chartboost.sdk.events

class ClickError(val code: Code, private val exception: Exception?) {
    enum class Code(val errorCode: Int) { INTERNAL(0), URI_INVALID(1), URI_UNRECOGNIZED(2) }
}
