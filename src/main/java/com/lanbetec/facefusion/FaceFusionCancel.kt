/*
 * Immutable three-value record, annotated @Keep so code shrinking keeps it.
 */
package com.lanbetec.facefusion

import androidx.annotation.Keep

@Keep
data class FaceFusionCancel(
    val c: Int,
    val d: Any,
    val m: String
)
