package com.cydelor.ai.photo

/**
 * Answer of a face key create call: c is the code (200 success), m the message, d the id of the
 * job the server queued.
 */
data class FaceKeyTaskBean(val c: Int = 0, val d: String? = null, val m: String? = null)
