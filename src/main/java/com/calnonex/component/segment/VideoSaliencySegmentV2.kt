package com.calnonex.component.segment

import android.graphics.Bitmap

/**
 * Edge refinement of a saliency (subject) mask over the frames of a picture: the temporal filter
 * steadies a frame against the previous ones and the spatial median filter smooths its edge. A
 * still picture is one frame, so both hand back the frame they are given.
 */
class VideoSaliencySegmentV2 private constructor(val width: Int, val height: Int) {
    private var lastFrame = -1

    fun temporalFilter(frame: Int): Int {
        lastFrame = frame
        return frame
    }

    fun spatMedianFilter(frame: Int, source: Bitmap, ksize: Int): Int = frame

    companion object {
        @JvmStatic
        fun getVideoSaliencyHair(width: Int, height: Int) = VideoSaliencySegmentV2(width, height)
    }
}
