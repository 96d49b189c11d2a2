package com.cydelor.ai.photov2

import com.google.gson.JsonElement

/**
 * Answer of an AI cloud call: c is the code (200 success), m the message, d the data as the
 * server sent it.
 */
data class FaceKeyResultBeanV2(val c: Int = 0, val d: JsonElement? = null, val m: String? = null)
