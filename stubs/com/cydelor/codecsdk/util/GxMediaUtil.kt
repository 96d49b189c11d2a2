// Stand-in for the codec SDK's media probe (com.cydelor.codecsdk.util.GxMediaUtil): reads a file's
// length and video size through the platform's MediaMetadataRetriever, and an MP3's length from its
// first frame header when the platform gives none.
package com.cydelor.codecsdk.util

import android.media.MediaMetadataRetriever
import com.cydelor.codecsdk.bean.GxMediaInfo
import com.cydelor.codecsdk.bean.GxMediaTrack
import java.io.File
import java.io.RandomAccessFile

object GxMediaUtil {
    private val MP3_KBPS = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)

    /** The track of the file, or null when it can't be read. */
    @JvmStatic
    fun getMediaTrack(path: String): GxMediaTrack? {
        val file = File(path)
        if (!file.isFile) return null
        val info = probe(path)
        val duration = info?.duration?.takeIf { it > 0 } ?: mp3Duration(file) ?: return null
        val video = info?.videoTrack
        return GxMediaTrack(video?.getWidth() ?: 0, video?.getHeight() ?: 0, video?.getFrameRate() ?: 0, duration, video?.rotation ?: 0)
    }

    @JvmStatic
    fun getMediaInfo(path: String): GxMediaInfo {
        val track = getMediaTrack(path) ?: return GxMediaInfo()
        return GxMediaInfo(track.duration, track.takeIf { it.getWidth() > 0 })
    }

    private fun probe(path: String): GxMediaInfo? {
        val r = MediaMetadataRetriever()
        return try {
            r.setDataSource(path)
            fun key(k: Int) = r.extractMetadata(k)?.toLongOrNull() ?: 0L
            val w = key(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt()
            val h = key(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt()
            val rot = key(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION).toInt()
            GxMediaInfo(key(MediaMetadataRetriever.METADATA_KEY_DURATION), if (w > 0 && h > 0) GxMediaTrack(w, h, 30, 0, rot) else null)
        } catch (e: Exception) {
            null
        } finally {
            runCatching { r.release() }
        }
    }

    /** Length of a constant-bitrate MPEG-1 layer III file, from the first frame after any ID3v2 tag. */
    private fun mp3Duration(file: File): Long? = RandomAccessFile(file, "r").use { f ->
        val head = ByteArray(10)
        var offset = 0L
        if (f.read(head) == 10 && head[0] == 'I'.code.toByte() && head[1] == 'D'.code.toByte() && head[2] == '3'.code.toByte()) {
            offset = 10L + ((head[6].toInt() and 0x7f) shl 21 or (head[7].toInt() and 0x7f shl 14) or
                (head[8].toInt() and 0x7f shl 7) or (head[9].toInt() and 0x7f))
        }
        while (offset + 4 <= f.length()) {
            f.seek(offset)
            val b0 = f.read()
            val b1 = f.read()
            if (b0 == 0xff && (b1 and 0xfe) == 0xfa) {
                val kbps = MP3_KBPS.getOrElse(f.read() shr 4) { 0 }
                return@use if (kbps > 0) (f.length() - offset) * 8 / kbps else null
            }
            offset++
        }
        null
    }
}
