/*
 * Exports a video by running a GxMediaTranscoder from a transcode config and reporting progress,
 * finish, cancel or error through caller lambdas. export checks that the destination is an .mp4
 * path and pre-creates that file and its folders. It then builds the transcoder, attaches a
 * listener and starts it. The transcoder is kept in a field so cancel, pause, resume and release
 * can act on the run in progress, and each of them does nothing before export has built one.
 * release cancels first, then frees the transcoder and drops the stored listeners.
 */
package com.cydelor.base.engine

import android.content.Context
import com.cydelor.codecsdk.GxMediaTranscoder
import com.cydelor.ai.util.FileUtils
import com.cydelor.common.utils.FileUtils2
import com.cydelor.common.utils.Logger2
import java.io.File
import java.io.IOException

/**
 * 视频导出
 */
class VideoExporter(private val context: Context) {

    companion object {
        private const val TAG = "VideoExport"
    }

    private var transcoder: GxMediaTranscoder? = null

    private var progressListener: ((progress: Float) -> Unit)? = null
    private var finishListener: ((cancel: Boolean) -> Unit)? = null
    private var errorListener: ((code: Int, msg: String) -> Unit)? = null

    /**
     * 取消导出
     */
    fun cancel() {
        transcoder?.cancel()
    }

    /**
     * 释放资源
     */
    fun release() {
        // Cancel comes before release so a running transcode is stopped before its resources are
        // freed.
        cancel()
        transcoder?.release()
        transcoder = null
        progressListener = null
        finishListener = null
        errorListener = null
    }

    /**
     * 暂停导出
     */
    fun pause() {
        transcoder?.pause()
    }

    fun resume() {
        transcoder?.resume()
    }

    /**
     * 根据配置导出视频
     *
     * @param config transcode config
     * @param progressHandler 进度百分比
     * @param finishHandler 完成导出参数，true-取消，false-完成
     * @param errorHandler 异常回调
     */
    fun export(
            config: GxMediaTranscoder.Config, progressHandler: ((progress: Float) -> Unit),
            finishHandler: ((cancel: Boolean) -> Unit), errorHandler: ((code: Int, msg: String) -> Unit)
    ) {
        // The extension check ignores case: "a/b.MP4" gives "MP4" and passes. A path with no dot
        // yields the whole path as ext and is rejected.
        val ext = config.dstPath.orEmpty().substringAfterLast(".")
        if (config.dstPath != null && ext.lowercase() == "mp4") {
            var retry = 0
            // Allows up to three attempts, counted only when createNewFile throws IOException; a
            // file that already exists ends the loop at once.
            while (retry < 3) {
                if (!FileUtils2.fileExists(config.dstPath)) {
                    val file = File(config.dstPath)
                    // Missing parent folders are created first so createNewFile has a directory to
                    // write into.
                    if (file.parentFile != null && !file.parentFile.exists()) {
                        file.parentFile.mkdirs()
                    }
                    try {
                        file.createNewFile()
                        if (file.exists()) {
                            break
                        }
                    } catch (e: IOException) {
                        retry++
                        e.printStackTrace()
                    }
                } else {
                    break
                }
            }
            transcoder = GxMediaTranscoder(context, config)
            progressListener = progressHandler
            finishListener = finishHandler
            errorListener = errorHandler
            val transcodeListener = object : GxMediaTranscoder.TranscodeListener {
                override fun onError(transcoder: GxMediaTranscoder, code: Int, msg: String) {
                    // On error the partly written output file is deleted before the caller is
                    // told.
                    this@VideoExporter.transcoder?.release()
                    FileUtils.deleteFile(config.dstPath)
                    errorHandler?.invoke(code, msg)
                }

                // Cancel and finish both release the transcoder first, then pass true to
                // finishHandler for a cancel and false for a normal finish.
                override fun onCancel(host: GxMediaTranscoder) {
                    this@VideoExporter.transcoder?.release()
                    finishHandler.invoke(true)
                }

                override fun onStart(host: GxMediaTranscoder) {
                }

                override fun onProgress(host: GxMediaTranscoder, progress: Float) {
                    // keep three decimal places
                    val real = ((progress * 1000).toInt()) / 1000f
                    progressHandler?.invoke(real / 100)
                    Logger2.info(TAG, "\u8f6c\u7801\u8fdb\u5ea6: $real")
                }

                override fun onFinish(host: GxMediaTranscoder) {
                    this@VideoExporter.transcoder?.release()
                    Logger2.info(TAG, "\u8f6c\u7801\u5b8c\u6210")
                    finishHandler.invoke(false)
                }
            }
            transcoder?.setListener(transcodeListener)
            transcoder?.start()
        } else {
            Logger2.log(TAG, "export save path: ${config.dstPath}")
            errorHandler?.invoke(-1, "invalid save file!")
        }
    }

}
