/*
 * Runs one makeup generation job in stages. start checks the output folder, parameters and source
 * files, then on an IO coroutine compresses each source image, reusing cached copies. It then lets
 * the listener swap in preprocessed files, and either uploads the images that lack a fresh cached
 * URL or creates the task at once from cached URLs. Task creation sends the first image URL
 * together with the target image path. When two result URLs come back, both are downloaded into
 * saveDir, and the job finishes once both files are saved. Progress is reported through the
 * numeric state and the listener, the shared lists are guarded by the compressedImages lock, and
 * state 8 stops the pipeline.
 */
package com.cydelor.ai.makeupTask

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.Log

import com.cydelor.ai.aigc.style.AIGCTask
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.BaseModel
import com.cydelor.ai.base.*
import listener.*
import com.cydelor.ai.compressor.Compressor
import com.cydelor.ai.downloader.DownloadListener
import com.cydelor.ai.util.AnalyticsHelper
import com.cydelor.ai.util.FileUtils
import com.cydelor.common.utils.Logger2

import ib.CacheUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.MultipartBody

import retrofit2.Response

import imaging.BitmapUtils

import java.io.File
import kotlin.math.max

class MakeupTask(mContext: Context) : AIGCTask(mContext), MakeupListener {

    /**
     * Kept as a field so the background coroutine and createTask can reach the context passed to
     * the constructor.
     */
    private val context3: Context = mContext
    /**
     * Set from the request in start and sent as the second image entry in createTask; a null
     * targetImage makes start throw at the !! before any work begins.
     */
    private var targetImagePath = ""

    /**
     * Starts one asynchronous download; handleResultUrls calls it for both results, so the
     * listener below may run for each index in either order.
     */
    private fun downloadImage(index: Int, url: String, mask: Boolean = false) {
        Log.d("MakeupTask", "MakeupTask::download image url=$url")
        // The millisecond timestamp plus the URL hash keeps two downloads started in the same
        // millisecond from sharing a name unless their hashes collide.
        val name = if (mask) {
            "${System.currentTimeMillis()}_mask.png"
        } else {
            "${System.currentTimeMillis()}_${url.hashCode()}.png"
        }
        // saveDir has its trailing separator removed in start, so this join yields a single
        // separator.
        val absolutePath = saveDir + File.separator + name
        state = 5
        progressListener?.invoke(state, this)
        downloader!!.download(url, absolutePath, object : DownloadListener {
            override fun onStart() {
                listener?.onDownloadStart(url)
            }

            override fun onFinish(path: String?) {
                if (path == null) {
                    // A null path is routed to this listener's own onDownloadFailure, so it is
                    // reported like any other download error.
                    onDownloadFailure(434100, "save failed!")
                } else {
                    Log.d("MakeupTask", "MakeupTask::download save path=$path")
                    // The counter grows only on a saved file, so a failed download leaves it short
                    // of successCount and the completion block never runs.
                    downloadedCount += 1
                    // Index 0 goes to the front of savePaths whatever order the downloads finish
                    // in, so savePaths[0] and savePath always name the first result.
                    if (index == 0) {
                        savePath = path
                        savePaths.add(0, path)
                    } else {
                        savePaths.add(path)
                    }
                    // successCount is 2 as set in handleResultUrls, so the listener sees
                    // completion and finishTask runs only after the second saved file.
                    if (downloadedCount == successCount) {
                        state = 6
                        progressListener?.invoke(state, this@MakeupTask)
                        currentProgress = 100f
                        listener?.onProgress(currentProgress)
                        listener?.onDownloadComplete(savePaths)
                        listener?.onFinish()
                        finishTask()
                    }
                }
            }

            override fun onProgress(progress: Int) {
                // Maps each download's 0–100 onto the span left after lastProgress, e.g.
                // lastProgress 60 and progress 50 gives 60 + 50 * 40 / 100 = 80. max keeps the
                // reported value from dropping when the two downloads report lower values in turn.
                currentProgress = max(currentProgress, lastProgress + progress * (100 - lastProgress) / 100f)
                listener?.onProgress(currentProgress)
            }

            override fun onDownloadFailure(code: Int, msg: String?) {
                val message = msg ?: "Unknown"
                Log.e(
                    "MakeupTask",
                    "MakeupTask::Error! fun->downloadVideo, download video failure, msg=$message"
                )
                reportFailure(code, message)
            }
        })
    }

    override fun start(aiFaceRequestParam: AiFaceRequestParam) {
        // Any state above 0 means a run already began, so a repeated call returns without a
        // failure report.
        if (state > 0) {
            return
        }
        if (autoDownload) {
            // Output folder checks apply only when results are auto-downloaded; e.g. "/x/out/"
            // becomes "/x/out".
            if (saveDir.isNullOrEmpty()) {
                reportFailure(31100, "invalid parameter")
                return
            } else if (saveDir!!.endsWith(File.separator)) {
                saveDir = saveDir!!.substring(0, saveDir!!.length - 1)
            }
        }

        if (params.isEmpty() || TextUtils.isEmpty(templateId)) {
            reportFailure(31400, "invalid parameter")
            return
        }

        // The return inside forEach leaves start itself at the first missing file; a null
        // srcImages list skips the check.
        aiFaceRequestParam.srcImages?.forEach {
            if (!File(it).exists()) {
                reportFailure(31500, "invalid parameter")
                return
            }
        }
        targetImagePath = aiFaceRequestParam.targetImage!!

        canceled = false
        srcImagesPath.clear()
        aiFaceRequestParam.srcImages?.let { srcImagesPath.addAll(it) }
        service.setListener(this)
        compressedImages.clear()
        // The rest runs on an IO coroutine, so start returns before compression begins.
        CoroutineScope(Dispatchers.IO).launch {
            val context = context3
            val compressImagePath = srcImagesPath
            // release() clears the lists under the compressedImages lock and may run on another
            // thread, so each stretch here that touches them (or the state) takes that lock and
            // ends once the state is 8.
            synchronized(compressedImages) {
                if (state == 8) return@launch
                for (imagePath in compressImagePath) {
                    compressedImages.add(File(imagePath))
                }
                state = 1
            }
            progressListener?.invoke(state, this@MakeupTask)
            listener?.onCompressStart()
            if (state == 8) {
                return@launch
            }

            //压缩图片
            for (index in compressedImages.indices) {
                val source = synchronized(compressedImages) {
                    if (state == 8) return@launch
                    compressedImages[index]
                }
                if (!FileUtils.isValidFile(source)) {
                    reportFailure(31600, "file does not exist!")
                    return@launch
                }
                // The compress cache is keyed by the MD5 of the source path string, not of the
                // file contents.
                val cacheData = CacheUtils.getCacheData(
                    context,
                    CacheUtils.getStringMd5(srcImagesPath[index]),
                    BaseModel.CacheCompressData::class.java
                )
                if (cacheData != null) {
                    Logger2.debug(
                        "MakeupTask",
                        " compress has cache:" + cacheData.path + ",md5:" + CacheUtils.getStringMd5(srcImagesPath[index])
                    )
                    if (File(cacheData.path).exists()) {
                        Logger2.debug("MakeupTask", " compress file is exists：${cacheData.path}")
                    } else {
                        Logger2.debug("MakeupTask", " compress file not found：${cacheData.path}")
                    }
                } else {
                    Logger2.debug("MakeupTask", " compress no cache:" + ",md5:" + CacheUtils.getStringMd5(srcImagesPath[index]))
                }

                // A cached copy is reused only if it is younger than 43200000 ms, has a path and
                // the file still exists. Otherwise the image is compressed again.
                if (cacheData != null && System.currentTimeMillis() - cacheData.t < 43200000L && !TextUtils.isEmpty(
                        cacheData.path
                    ) && File(cacheData.path).exists()
                ) {
                    Logger2.debug("MakeupTask", "find compress image")
                    synchronized(compressedImages) {
                        if (state == 8) return@launch
                        compressedImages[index] = File(cacheData.path)
                    }
                } else {
                    // A stale entry, or one whose file is gone, is removed before the new result
                    // is stored under the same key.
                    cacheData?.let {
                        Logger2.debug("MakeupTask", "expire,delete compress file")
                        CacheUtils.removeCacheData(context, CacheUtils.getStringMd5(srcImagesPath[index]))
                    }
                    // Re-encodes as JPEG at the request's width, height and quality.
                    val compressedImageFile = Compressor.compress(context, source) {
                        this.resolution(
                            aiFaceRequestParam.compressWidth,
                            aiFaceRequestParam.compressHeight
                        )
                        this.format(Bitmap.CompressFormat.JPEG)
                        this.quality(aiFaceRequestParam.compressQuality)
                    }
                    synchronized(compressedImages) {
                        if (state == 8) return@launch
                        compressedImages[index] = compressedImageFile
                    }
                    // Records the new file with the current time, which starts its reuse window.
                    CacheUtils.putCacheData(
                        context,
                        CacheUtils.getStringMd5(srcImagesPath[index]),
                        BaseModel.CacheCompressData(
                            compressedImageFile.absolutePath,
                            CacheUtils.getStringMd5(srcImagesPath[index]),
                            System.currentTimeMillis()
                        )
                    )
                    Logger2.debug(
                        "MakeupTask",
                        " compress add image path:" + compressedImageFile.absolutePath + ",md5:" + CacheUtils.getStringMd5(srcImagesPath[index])
                    )
                }
            }
            // The check covers states 7 and 8. The lock is held through preprocessing, cache
            // lookup and the upload or create call, so release waits for them.
            synchronized(compressedImages) {
                if (state >= 7) {
                    return@launch
                }

                //上传图片
                val result = listener?.preprocessImages(compressedImages.map { it.absolutePath })
                result?.let {
                    for (i in result.indices) {
                        if (!TextUtils.isEmpty(result[i])) {
                            val face = File(result[i])
                            if (face.exists()) {
                                compressedImages[i] = face
                            }
                        }
                    }
                }
                val imagePairsNeedUpload = mutableListOf<Pair<String, String>>()
                for (file in compressedImages) {
                    // The upload cache is keyed by file content MD5 plus "_fusion", so identical
                    // images share a cached URL whatever their paths.
                    val key = CacheUtils.getFileMd5(file) + "_fusion"
                    val cacheData = CacheUtils.getCacheData(context, key, BaseModel.CacheData::class.java)
                    if (cacheData != null && System.currentTimeMillis() - cacheData.t < 43200000L && !TextUtils.isEmpty(
                            cacheData.url
                        )
                    ) {
                        // imagePairs keeps one entry per image in list order; images still to be
                        // uploaded get an empty URL.
                        imagePairs.add(Pair(key, cacheData.url))
                    } else {
                        cacheData?.let {
                            CacheUtils.removeCacheData(context, key)
                        }
                        imagePairsNeedUpload.add(Pair(key, file.absolutePath))
                        imagePairs.add(Pair(key, ""))
                    }
                }
                pendingPath = null
                maskPairs.clear()
                // If any image lacks a fresh URL, all such images are uploaded and state becomes
                // 2; otherwise state 3 and the task is created right away.
                if (imagePairsNeedUpload.size > 0) {
                    val parts = mutableListOf<MultipartBody.Part>()
                    for (imagePair in imagePairsNeedUpload) {
                        // An image whose part throws a NullPointerException is skipped; if none
                        // remain, the run fails with 31700.
                        try {
                            val multipart = CacheUtils.createMultipartFile(imagePair.second, "files", imagePair.first)
                            parts.add(multipart)
                        } catch (e: NullPointerException) {
                        }
                    }
                    if (parts.isEmpty()) {
                        Log.e(
                            "MakeupTask",
                            "MakeupTask::Error! fun->requestAIGC params error, finish"
                        )
                        reportFailure(31700, "internal error!")
                        return@launch
                    }
                    state = 2
                    progressListener?.invoke(state, this@MakeupTask)
                    listener?.onUploadStart(
                        srcImagesPath,
                        compressedImages.map { it.absolutePath }
                    )
                    listener?.onEvent("AIface_loadingPage_upload")
                    service.uploadImages(
                        context,
                        userId,
                        signKey,
                        parts
                    )
                } else {
                    state = 3
                    progressListener?.invoke(state, this@MakeupTask)
                    listener?.onUploadFromCache(
                        srcImagesPath,
                        compressedImages.map { it.absolutePath },
                        imagePairs.map { it.second }
                    )

                    val maskUrl = maskPairs.map { it.second }.getOrNull(0)
                    Logger2.debug("MakeupTask", "mask used to create task directly= $maskUrl")
                    if (!TextUtils.isEmpty(maskUrl)) {
                        params["maskUrl"] = maskUrl!!
                    }

                    // toInt throws on a non-numeric effectType. For 2402 the first image's
                    // dimensions are added to the request.
                    if (params["effectType"]?.toInt() == 2402) {
                        compressedImages.firstOrNull()?.absolutePath?.let {
                            val options = BitmapUtils.getImageRect(it)
                            params["width"] = options.width().toString()
                            params["height"] = options.height().toString()
                        }
                    }

                    AnalyticsHelper.onEvent("aisdk_aigc_create", null)
                    createTask()
                }
            }
        }
    }

    override fun handleResultUrls(responseUrls: List<String>) {
        // Exactly two URLs are needed; any other count is reported as a failure. resultUrl keeps
        // the first, and both downloads start at once with the counter reset.
        if (responseUrls.size == 2) {
            downloadedCount = 0
            successCount = 2
            resultUrl = responseUrls[0]
            resultUrls.addAll(responseUrls)
            downloadImage(0, responseUrls[0])
            downloadImage(1, responseUrls[1])
        } else {
            reportFailure(423000, "download failed!")
        }
    }

    override fun onPictureDetectResponse(response: Response<PictureDetectResponse>) {
        TODO("Not yet implemented")
    }

    override fun onFailure(e: Throwable) {
        TODO("Not yet implemented")
    }
    /**
     * Sends the first entry's URL and the target path as the image pair; first() throws if
     * imagePairs is empty.
     */
    override fun createTask() {
        service.requestAIGC(
            context3,
            userId,
            signKey,
            params,
            listOf(imagePairs.map { it.second }.first(), targetImagePath),
            extraInfo,
            extraConfig
        )
    }

    companion object
}
