package com.cydelor.edit.videocrop

import android.graphics.Rect

/** The crop view tells the timeline where the preview plays (ms from the video's start). */
interface VideoStatusListener {
    fun onVideoProgress(positionMs: Long)
}

/** The timeline tells the crop view that the user drags the clip (true) or let go (false). */
interface VideoClipStateListener {
    fun onClipStateChanged(dragging: Boolean)
}

/** The timeline tells the crop view the clip's new start (ms). */
interface VideoClipRangeListener {
    fun onClipRangeChanged(startMs: Long)
}

/** The timeline asks the crop view to play the clip from its start (ms). */
interface VideoClipPlayListener {
    fun onClipPlay(startMs: Long)
}

/** The overlay tells the crop view where the crop frame is, in the overlay's pixels. */
interface VideoOverlayCallback {
    fun onCropFrameChanged(frame: Rect)
}
