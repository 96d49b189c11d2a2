package video

import android.graphics.Bitmap

/** A frame taken from a video: the model it was asked by, and its picture. */
class VideoFrame(
    val model: VideoModel,
    val bitmap: Bitmap,
)
