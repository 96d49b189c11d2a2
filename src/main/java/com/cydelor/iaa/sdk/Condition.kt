package com.cydelor.iaa.sdk

import androidx.annotation.Keep

/**
 * One rule of the auto IAA configuration: when the event selectEventName happens and every
 * secondary condition holds, the event eventName is logged (once). A "TOUCH" rule checks each
 * secondary condition against the event that just happened; other rules check them against all
 * recorded events of that name.
 */
@Keep
data class Condition(
    val eventName: String,
    val selectEventName: String?,
    val type: String?,
    val secondaryConditions: List<SecondaryCondition>?,
) {
    fun isTouch() = type.equals("TOUCH", true)
}
