package com.cydelor.ai.image2video

/**
 * Answer of a video job's create or query call: c is the code (200 success), m the message, d the
 * job (its task id, its status: "success", "fail" or still running, and the video url once done).
 */
data class DanceVideoResponse(val c: Int = 0, val d: Data? = null, val m: String? = null) {
    data class Data(val taskId: String = "", val taskStatus: String = "", val videoUrl: String = "")
}
