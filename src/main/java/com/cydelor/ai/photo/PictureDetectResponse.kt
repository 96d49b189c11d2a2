package com.cydelor.ai.photo

/**
 * Answer of an AI cloud call: c is the code (200 success), m the message, d the picture
 * check.
 */
data class PictureDetectResponse(val c: Int = 0, val d: Data? = null, val m: String? = null) {
    /** The check's status (3 passed, 4 failed, 5 and 6 errors, else running) and why it failed. */
    data class Data(val status: Int = 0, val reason: String? = null)
}
