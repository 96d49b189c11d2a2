/*
 * Pairs a job identifier with a wait time, kept from code shrinking.
 */
package com.cydelor.ai.facedriven

import androidx.annotation.Keep

@Keep
data class JobData(val jobId: String, val waitTime: Float)
