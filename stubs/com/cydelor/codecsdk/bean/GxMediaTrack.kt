// Stand-in for the codec SDK's track description (com.cydelor.codecsdk.bean.GxMediaTrack).
package com.cydelor.codecsdk.bean

/** A media track: duration in ms, and for video its size and frame rate. */
class GxMediaTrack(
    private val width: Int = 0,
    private val height: Int = 0,
    private val frameRate: Int = 0,
    val duration: Long = 0L,
    val rotation: Int = 0
) {
    fun getWidth(): Int = width
    fun getHeight(): Int = height
    fun getFrameRate(): Int = frameRate

    companion object {
        @JvmStatic
        fun create(width: Int, height: Int, frameRate: Int, bitrate: Int) = GxMediaTrack(width, height, frameRate)

        @JvmStatic
        fun createVideoTrack(width: Int, height: Int, frameRate: Int, bitrate: Int) = GxMediaTrack(width, height, frameRate)
    }
}
