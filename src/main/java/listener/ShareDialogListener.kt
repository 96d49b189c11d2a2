package listener

/**
 * Told what the video share dialog did with the video.
 */
interface ShareDialogListener {
    fun onVideoShared(path: String) {}
}
