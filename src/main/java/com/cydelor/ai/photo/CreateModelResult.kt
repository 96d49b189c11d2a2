package com.cydelor.ai.photo

/**
 * Answer of an AI cloud call: c is the code (200 success), m the message, d the model job.
 */
data class CreateModelResult(val c: Int = 0, val d: CreateModelResultData? = null, val m: String? = null)
