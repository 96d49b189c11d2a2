package com.cydelor.ai.photo

/**
 * Answer of an AI cloud call: c is the code (200 success), m the message, d the id of the
 * job it created.
 */
data class StringResponse(val c: Int = 0, val d: String? = null, val m: String? = null)
