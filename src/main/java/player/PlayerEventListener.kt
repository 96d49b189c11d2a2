package player

import com.google.android.exoplayer2.ExoPlaybackException

/**
 * Events of a [PlayerHolder]; every method has an empty default, so listeners override only what
 * they need.
 */
interface PlayerEventListener {
    fun onPrepared() {}
    fun onRenderedFirstFrame() {}
    fun onPlaybackStateChanged(state: Int) {}
    fun onPlayerError(error: ExoPlaybackException) {}
    fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {}
}
