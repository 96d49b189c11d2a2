// Stand-in for the video segment SDK (com.lanrovo.videosegment.video.codec.VideoSegment). For each
// picture it is given (key: the picture, value: the layer's source) it writes the subject's mask,
// made by the face segment stand-in's colour mask, beside the app's cache and reports one result per
// picture; a picture that cannot be decoded fails.
package com.lanrovo.videosegment.video.codec

import android.content.Context
import android.graphics.BitmapFactory
import com.cydelor.facesegment.FaceSegmentEngine
import java.io.File
import java.io.FileOutputStream

class VideoSegment(private val context: Context, private val paths: Map<String, String>) {
    private var destroyed = false

    fun segmentMask(callback: (List<SegmentResult>) -> Unit) {
        val results = paths.keys.map { path ->
            val bitmap = if (destroyed) null else BitmapFactory.decodeFile(path)
            if (bitmap == null) {
                SegmentResult(path, false, null)
            } else {
                val out = File(context.cacheDir, "video_segment_${path.hashCode()}.png")
                val ok = FileOutputStream(out).use { FaceSegmentEngine.foregroundMask(bitmap).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
                SegmentResult(path, ok, if (ok) out.absolutePath else null)
            }
        }
        callback(results)
    }

    fun destroy() {
        destroyed = true
    }
}
