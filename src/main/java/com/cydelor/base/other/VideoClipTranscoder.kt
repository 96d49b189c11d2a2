/*
 * Cuts a short window from a video file and re-encodes it to a given size, optional crop and the
 * source frame rate, then reports the output path, or null on failure, through a callback.
 * transcode reads the source's media info, builds a GxMediaTranscoder.Config, registers the
 * callback in callbacks under the new transcoder and then starts it. The listener removes that
 * entry on finish, cancel or error, so each callback runs at most once from those paths. On error
 * the output file is also deleted.
 */
package com.cydelor.base.other

import android.content.Context
import android.graphics.RectF
import android.util.Range
import com.cydelor.codecsdk.GxMediaTranscoder
import com.cydelor.codecsdk.bean.GxMediaTrack
import com.cydelor.codecsdk.util.GxMediaUtil
import com.cydelor.ai.util.FileUtils
import com.cydelor.common.utils.Logger2
import kotlin.math.max
import kotlin.math.min

object VideoClipTranscoder {

    /**
     * Holds the callbacks of transcoders that are still running; an entry lives from start until a
     * listener method removes it.
     */
    val callbacks = mutableMapOf<GxMediaTranscoder, ((path: String?) -> Unit)?>()

    /**
     * @param srcPath 视频源地址
     * @param dstPath 视频目标地址
     * @param totalDuration 视频总时长
     * @param startTime 使用起点
     * @param addTime 在视频后追加的时间
     */
    fun transcode(
        context: Context,
        srcPath: String?, dstPath: String?,
        totalDuration: Long, startTime: Long,
        width: Int, height: Int, addTime: Int,
        crop: RectF?, block: ((String?) -> Unit)?,
    ) {
        val mediaInfo = GxMediaUtil.getMediaInfo(srcPath!!)
        // If the source has no track of type 2, nothing starts and block gets null at once, as
        // for a failed transcode.
        if (!mediaInfo.hasTrack(2)) {
            block?.invoke(null)
            return
        }
        val trackInfo = mediaInfo.getTrack(2)

        val config = GxMediaTranscoder.Config()
        config.dstPath = dstPath
        config.srcPath = srcPath

        // The window begins 100 units before startTime, never below 0, and ends 100 + addTime past
        // that start, capped by totalDuration; for example startTime 500, addTime 2000 and total
        // 10000 give 400..2500.
        val start = max(startTime - 100L, 0L)
        val end = min(start + 100L + addTime, totalDuration)
        // When end is 0 or before start, config.clip stays unset; for example startTime 12000 with
        // total 10000 gives start 11900 and end 10000.
        if (!(end == 0L || end < start)) {
            config.clip = arrayOf(Range(start, end))
        }
        if (crop != null) {
            config.crop = crop
        }
        config.videoTrack = GxMediaTrack.createVideoTrack(width, height, trackInfo.getFrameRate(), 0)
        if (!FileUtils.exists(dstPath)) {
            FileUtils.createFile(dstPath)
        }
        val transcoder = GxMediaTranscoder(context, config)
        transcoder.setListener(object : GxMediaTranscoder.TranscodeListener {
            override fun onError(host: GxMediaTranscoder, code: Int, msg: String) {
                val callback = callbacks.remove(transcoder)
                Logger2.log("VideoEditUtil", "裁剪转码失败 code: $code msg: $msg")
                callback?.invoke(null)
                transcoder.release()
                FileUtils.delete(dstPath)
            }

            override fun onCancel(host: GxMediaTranscoder) {
                transcoder.release()
                val callback = callbacks.remove(transcoder)
                Logger2.log("VideoEditUtil", "转码onCancel")
                callback?.invoke(null)
            }

            override fun onStart(host: GxMediaTranscoder) {}

            override fun onProgress(host: GxMediaTranscoder, progress: Float) {
                // Truncates the progress to three decimals for the log, so 0.12345 becomes 0.123.
                val value = (progress * 1000).toInt() / 1000.0f
                Logger2.log("VideoEditUtil", "转码进度: $value")
            }

            override fun onFinish(host: GxMediaTranscoder) {
                transcoder.release()
                val callback = callbacks.remove(transcoder)
                Logger2.log("VideoEditUtil", "转码完成")
                callback?.invoke(dstPath)
            }
        })
        callbacks[transcoder] = block
        transcoder.start()
    }
}
