package com.cydelor.ai.emoVideo

import com.google.gson.JsonElement

/**
 * Answer of an AI cloud call: c is the code (200 success), m the message, d the data as the
 * server sent it.
 */
data class PictureDetectResponse(val c: Int = 0, val d: JsonElement? = null, val m: String? = null)
