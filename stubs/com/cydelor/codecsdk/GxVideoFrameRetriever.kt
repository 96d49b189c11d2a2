// Stand-in for the codec SDK's frame retriever (com.cydelor.codecsdk.GxVideoFrameRetriever): takes a
// video's frames through the platform's MediaMetadataRetriever and hands them out as I420 bytes.
package com.cydelor.codecsdk

import android.content.Context
import android.media.MediaMetadataRetriever
import com.cydelor.codecsdk.bean.GxVideoFrame
import com.cydelor.imagetool.BitmapTool

class GxVideoFrameRetriever(context: Context, mode: Int) {
    private var retriever: MediaMetadataRetriever? = null

    fun load(path: String?) {
        retriever = MediaMetadataRetriever().apply { setDataSource(path) }
    }

    /** The frame nearest to [timeMs], or null when the video gives none. */
    fun getFrame(timeMs: Long): GxVideoFrame? {
        val bitmap = retriever?.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: return null
        val width = bitmap.width / 2 * 2
        val height = bitmap.height / 2 * 2
        if (width == 0 || height == 0) return null
        return GxVideoFrame(BitmapTool.bitmapToBytes(bitmap), width, height)
    }

    fun destroy() {
        runCatching { retriever?.release() }
        retriever = null
    }
}
