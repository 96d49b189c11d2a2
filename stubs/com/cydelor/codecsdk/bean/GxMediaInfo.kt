// Stand-in for the codec SDK's media description (com.cydelor.codecsdk.bean.GxMediaInfo).
package com.cydelor.codecsdk.bean

/** A media file: its length in ms and its video track, if it has one. */
class GxMediaInfo(@JvmField var duration: Long = 0L, @JvmField var videoTrack: GxMediaTrack? = null) {
    fun getDuration(): Long = duration
}
