package listener

/**
 * Progress and failure of the asynchronous (cloud) actions a static template runs on a layer.
 */
interface AsyncActionListener {
    fun onProgress(layerId: String, taskId: String, progress: Float)
    fun onFailure(layerId: String, reason: Int, msg: String)
}
