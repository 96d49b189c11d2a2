// Stand-in for the codec SDK's media description (com.cydelor.codecsdk.bean.GxMediaInfo).
package com.cydelor.codecsdk.bean

/** A media file: its length in ms and its video track, if it has one. */
class GxMediaInfo(@JvmField var duration: Long = 0L, @JvmField var videoTrack: GxMediaTrack? = null) {
    fun getDuration(): Long = duration

    /** Whether the file has a track of [type] (2: video; the stand-in knows no other). */
    fun hasTrack(type: Int): Boolean = type == TRACK_VIDEO && videoTrack != null

    fun getTrack(type: Int): GxMediaTrack =
        videoTrack?.takeIf { type == TRACK_VIDEO } ?: throw NoSuchElementException("no track of type $type")

    companion object {
        const val TRACK_VIDEO = 2
    }
}
