package video

/** A frame of a video to load: the file and the time of the frame in ms. */
data class VideoModel(
    val path: String,
    val timeMs: Long = 0L,
)
