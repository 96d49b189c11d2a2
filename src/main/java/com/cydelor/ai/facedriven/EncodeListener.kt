package com.cydelor.ai.facedriven

/** Progress of blending the user's face into the driven video: success with the video's path, or an error. */
interface EncodeListener {
    fun onSuccess(path: String)

    fun onError(code: Int, msg: String)

    fun onProgressUpdate(progress: Float, current: Int, total: Int)
}
