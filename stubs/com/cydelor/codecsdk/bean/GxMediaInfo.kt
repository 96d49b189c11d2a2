// Stand-in for the codec SDK's media description (com.cydelor.codecsdk.bean.GxMediaInfo).
package com.cydelor.codecsdk.bean

/** A media file: its length in ms and its video track, if it has one. */
class GxMediaInfo(@JvmField var duration: Long = 0L, @JvmField var videoTrack: GxMediaTrack? = null) {
    fun getDuration(): Long = duration

    /** Whether the file has a track of [type] (2: video). */
    fun hasTrack(type: Int): Boolean = type == 2 && videoTrack != null

    /** The track of [type] (2: video); an empty track when there is none. */
    fun getTrack(type: Int): GxMediaTrack = if (type == 2) videoTrack ?: GxMediaTrack() else GxMediaTrack()
}
