/*
 * Describes an SDK start failure by a code with its own numeric value.
 */
package com.chartboost.sdk.events

class StartError(val code: Code, private val exception: Exception?) {
    enum class Code(val errorCode: Int) { INVALID_CREDENTIALS(0), NETWORK_FAILURE(1), SERVER_ERROR(2), INTERNAL(3) }
}
