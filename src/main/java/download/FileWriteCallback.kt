package download

/**
 * Progress of writing a downloaded file to disk.
 */
interface FileWriteCallback {
    fun onStart()

    /** @param progress whole percent written */
    fun onProgress(tag: String?, progress: Int)

    fun onFinish(path: String?)

    fun onFailure(msg: String?)
}
