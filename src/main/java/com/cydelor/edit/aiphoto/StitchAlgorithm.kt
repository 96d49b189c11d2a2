/*
 * Joins two images side by side, trying a server stitch first and stitching on the device as the
 * fallback. stitch keeps both paths and the result callback in fields, uploads the images, creates
 * a server task and starts a one-minute timer that queries the task every second. stitchTaskId
 * marks a task as live, and success, failure, null data and timeout all clear it. A success
 * downloads the result, and every upload, task, query or download failure runs the local combine.
 * Either way, the resulting path or null goes to the same callback.
 */
package com.cydelor.edit.aiphoto

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.CountDownTimer
import category.CategoryUtils
import com.cydelor.ai.downloader.DownloadListener
import com.cydelor.ai.downloader.Downloader
import com.cydelor.ai.downloader.UploaderTask
import com.cydelor.base.KeyValueStore
import com.cydelor.base.bean.StitchingData
import com.cydelor.base.net.ServerRequestManager
import com.cydelor.advanceditor.editbase.util.StringDecoder
import com.cydelor.common.utils.BitmapSaver
import com.cydelor.common.utils.FileUtils2
import com.cydelor.common.utils.Logger2
import listener.TaskListener
import java.io.File

class StitchAlgorithm(private val context: Context) {
    private val mDownloader by lazy { Downloader(300000L, 300000L) }
    private var callback: ((String?) -> Unit)? = null

    // 外部传入的两张图片路径，以备服务端拼接失败时进行本地拼接
    private var firstImagePath: String? = null
    private var secondImagePath: String? = null

    /**
     * Non-null only while a server task is being polled; the query callback and the timer read it
     * to tell a live task from a settled one.
     */
    private var stitchTaskId: String? = null
    /**
     * Runs for 60 s with 1 s ticks, so the task is queried roughly once a second for a minute;
     * reaching the end without an answer is handled like a server failure.
     */
    private val timeoutTimer = object : CountDownTimer(60 * 1000L, 1000L) {
        override fun onTick(millisUntilFinished: Long) {
            Logger2.log(TAG, "stitchCountDownTimer onTick $millisUntilFinished")
            stitchTaskId?.let {
                ServerRequestManager.instance.queryStitchingTask(
                    StringDecoder().decode("35pWCDCCNSw="),
                    it,
                    stitchQueryCallback
                )
            }
        }

        override fun onFinish() {
            Logger2.log(TAG, "countDownTimer onFinish and start local stitch.")
            stitchTaskId = null
            stitchLocally()
        }
    }
    private val stitchQueryCallback: (StitchingData?) -> Unit = fun(data: StitchingData?) {
        // A reply that arrives after the task was settled or timed out finds the id cleared and is
        // dropped, instead of starting a second download or local stitch.
        if (stitchTaskId == null) return
        if (data == null) {
            // A null reply counts as a failure; cancelling the timer keeps onFinish from running a
            // second local stitch.
            timeoutTimer.cancel()
            stitchTaskId = null
            stitchLocally()
            return
        }

        Logger2.log(TAG, "stitch query status: ${data.taskStatus}")
        // Statuses other than success and fail change nothing, so polling continues until the next
        // tick or the timeout.
        if (data.taskStatus == "success") {
            // 拼接成功，拉取图片
            timeoutTimer.cancel()
            stitchTaskId = null
            data.responseUrl?.let {
                downloadImage(it)
            } ?: run {
                // 拼接成功但没有URL，进行本地拼接后退
                stitchLocally()
            }
        } else if (data.taskStatus == "fail") {
            timeoutTimer.cancel()
            stitchTaskId = null
            // 服务器拼接失败，进行本地拼接后退
            stitchLocally()
        }
    }

    private fun downloadImage(url: String) {
        Logger2.log(TAG, "To download=$url")
        // The file name is the URL's last path segment; for example, a URL ending in /out/r.jpg is
        // saved as r.jpg in the cache directory.
        val targetFileName = url.substringAfterLast(File.separator)
        val targetPath =
            CategoryUtils.getCacheDir(context, true) + File.separator + targetFileName
        mDownloader.download(url, targetPath, object : DownloadListener {
            override fun onStart() {}

            override fun onProgress(progress: Int) {}

            override fun onFinish(filePath: String?) {
                Logger2.log(TAG, "Download save path=$filePath")
                // An empty save path is handled like a download error and falls back to the local
                // combine.
                if (filePath.isNullOrEmpty()) {
                    stitchLocally()
                } else {
                    callback?.invoke(filePath)
                }
            }

            override fun onDownloadFailure(code: Int, errorMsg: String?) {
                Logger2.log(TAG, "Download failure. code=$code, error=${errorMsg ?: "Unknown"}")
                stitchLocally()
            }
        })
    }

    private fun stitchLocally() {
        // Uses the paths kept by the latest stitch call; the callback gets the saved file path, or
        // null when either image fails to load.
        callback?.invoke(combineImages(context, firstImagePath, secondImagePath))
    }

    private fun combineImages(context: Context, path1: String?, path2: String?): String? {
        val bitmap1 = BitmapSaver.loadBitmap(path1, 1024, 1024)
        val bitmap2 = BitmapSaver.loadBitmap(path2, 1024, 1024)
        if (bitmap1 == null || bitmap2 == null) {
            return null // 如果有图片加载失败，则返回null
        }

        val width1 = bitmap1.width
        val height1 = bitmap1.height
        val width2 = bitmap2.width
        val height2 = bitmap2.height

        // 计算缩放比例
        val scaleFactor = height1.toFloat() * 1.0f / height2
        var newWidth1 = width1
        var newHeight1 = height1
        var newWidth2 = width2
        var newHeight2 = height2

        if (scaleFactor > 1) {
            // 对第二个图像进行缩放
            newWidth2 = (newWidth2 * scaleFactor).toInt()
            newHeight2 = (newHeight2 * scaleFactor).toInt()
        } else {
            // 对第一个图像进行缩放
            newWidth1 = (newWidth1 / scaleFactor).toInt()
            newHeight1 = (newHeight1 / scaleFactor).toInt()
        }

        // 创建最终的图片
        val combinedBitmap =
            Bitmap.createBitmap(
                newWidth1 + newWidth2,
                newHeight1,
                bitmap1.config
            )
        val canvas = Canvas(combinedBitmap)

        // 绘制第一个图像
        val dstRect1 = Rect(0, 0, newWidth1, newHeight1)
        val fromRect1 = Rect(0, 0, bitmap1.width, bitmap1.height)
        canvas.drawBitmap(bitmap1, fromRect1, dstRect1, null)

        // 绘制第二个图像
        val dstRect2 = Rect(newWidth1, 0, newWidth1 + newWidth2, newHeight2)
        val fromRect2 = Rect(0, 0, bitmap2.width, bitmap2.height)
        canvas.drawBitmap(bitmap2, fromRect2, dstRect2, null)

        // 保存拼接结果
        val saveDir = "${context.filesDir.absolutePath}/hug${File.separator}temp"
        val saveFilePath = "${saveDir}${File.separator}_${System.currentTimeMillis()}.jpg"
        FileUtils2.ensureParentDir(saveFilePath)
        BitmapSaver.saveBitmap(combinedBitmap, saveFilePath, 100)

        // 释放资源
        if (!bitmap1.isRecycled) bitmap1.recycle()
        if (!bitmap2.isRecycled) bitmap2.recycle()
        if (!combinedBitmap.isRecycled) combinedBitmap.recycle()

        return saveFilePath
    }

    /**
     * 拼接两张图片，服务端拼接失败时进行本地拼接
     * @param image1 第一张图片
     * @param image2 第二张图片
     * @param callback 拼接完成后的回调
     * */
    fun stitch(image1: String, image2: String, callback: (String?) -> Unit) {
        // These fields are overwritten by each call, so a second call made before the first
        // finishes replaces the fallback images and the callback that both runs will use.
        firstImagePath = image1
        secondImagePath = image2
        this.callback = callback
        val task = UploaderTask(context, ServerRequestManager.faceApiHost).apply {
            setListener(object : TaskListener {
                override fun onFailure(errorCode: Int, errorMsg: String?) {
                    super.onFailure(errorCode, errorMsg)
                    Logger2.log(TAG, "upload image onFailure: $errorMsg")
                    stitchLocally()
                }

                override fun onResultPaths(
                    filenames: List<String>?,
                    displayNames: List<String>?,
                    imgUrls: List<String>?
                ) {
                    Logger2.log(
                        TAG,
                        "onUploadComplete: imgUrls=$imgUrls"
                    )
                    // When no URLs come back, no server task is created and the local combine runs
                    // at once.
                    imgUrls?.let { urls ->
                        Logger2.log(TAG, "stitching image start")
                        ServerRequestManager.instance.createStitchingTask(
                            StringDecoder().decode("35pWCDCCNSw="),
                            urls
                        ) { stitchTaskData ->
                            if (stitchTaskData == null || stitchTaskData.taskId == null) {
                                Logger2.log(TAG, "startStitch failed")
                                stitchLocally()
                                return@createStitchingTask
                            }

                            // Setting the id before starting the timer lets the check in
                            // stitchQueryCallback accept the first query reply.
                            stitchTaskId = stitchTaskData.taskId
                            timeoutTimer.start()
                            Logger2.log(TAG, "stitching start success and stitchTaskId: $stitchTaskId")
                        }
                    } ?: run {
                        Logger2.log(TAG, "startStitch failed")
                        stitchLocally()
                    }
                }
            })
        }

        val userId = KeyValueStore.instance.userId ?: ""
        val signKey = StringDecoder().decode("35pWCDCCNSw=")
        Logger2.log(TAG, "upload image start, userId: $userId, imagePaths: $image1, $image2")
        task.start(userId, signKey, listOf(image1, image2))
    }

    companion object {
        private const val TAG = "StitchAlgorithm"
    }
}
