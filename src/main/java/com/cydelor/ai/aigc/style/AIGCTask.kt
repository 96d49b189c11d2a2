/*
 * Runs one image-generation job on a remote service, from local or remote source images to a
 * result URL or a downloaded file. start() compresses local images on an IO coroutine, reuses
 * cached upload URLs, uploads only uncached files and then creates the job; after that the
 * AIGCCallback methods drive each next step. Async jobs are polled with handler message 101 while
 * message 100 moves an estimated progress bar. The status field climbs from 0 to 8 (7 cancelled, 8
 * released) and gates each stage; configure() must run first. Failures pass through reportFailure,
 * which either retries or ends the task with release().
 */
package com.cydelor.ai.aigc.style

import android.content.Context
import android.graphics.Bitmap
import android.os.Message
import android.text.TextUtils
import android.util.Log
import com.cydelor.ai.aigc.AIGCCallback
import com.cydelor.ai.aigc.AIGCResult
import com.cydelor.ai.aigc.AIGCServer
import com.cydelor.ai.aigc.CancelResponse
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.BaseModel.CacheCompressData
import com.cydelor.ai.base.BaseModel.CacheData
import com.cydelor.ai.base.BaseModel.UploadImageResponse
import com.cydelor.ai.base.BaseTask
import com.cydelor.ai.compressor.Compressor
import com.cydelor.ai.downloader.DownloadListener
import com.cydelor.ai.downloader.Downloader
import com.cydelor.ai.util.AnalyticsHelper
import com.cydelor.ai.util.FileUtils
import com.cydelor.common.utils.Logger2
import imaging.BitmapUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import retrofit2.Response
import ib.CacheUtils
import java.io.File

/**
 * Shares status, handler, listeners and path fields with BaseTask, and is also the callback the
 * service answers to: it is registered in start() and resumeJob() and cleared in release().
 */
open class AIGCTask(private val mContext: Context) : BaseTask(mContext), AIGCCallback {
  /**
   * Progress reached when the result arrived; download progress is scaled from this value up to
   * 100.
   */
  @JvmField protected var lastProgress = 0f
  /**
   * Finished downloads; the task completes once this equals successCount.
   */
  @JvmField protected var downloadedCount = 0
  /**
   * Downloads started for this result: one for the result, plus one when a mask URL exists.
   */
  @JvmField protected var successCount = 0
  /**
   * Caller's estimate in ms; when above 0 it overrides the server's waitTime.
   */
  private var effectProcessTime: Long = 0L
  /**
   * Expected job duration in ms; it sets the pace of both the progress ticks and the polling
   * delays.
   */
  private var waitTimeMillis: Long = 0L

  /**
   * Receives every status change together with this task.
   */
  var progressListener: ((Int, AIGCTask) -> Unit)? = null

  lateinit var mService: AIGCServer
  private var startTime: Long = 0L
  var pendingPath: String? = null


  /**
   * Pairs of (cache key, uploaded URL) for the mask; an empty URL marks a file still waiting for
   * upload.
   */
  @JvmField protected val maskPairs = ArrayList<Pair<String, String>>()
  /**
   * Pairs of (cache key, uploaded URL) per compressed image, in compressedImages order; an empty
   * URL marks a file still waiting for upload.
   */
  @JvmField protected val imagePairs = ArrayList<Pair<String, String>>()
  /**
   * Maps a source index to a URL for inputs that are already http links; these skip compression
   * and upload and are merged back into the URL list by index.
   */
  private val cacheIndexUrls = HashMap<Int, String>()

  private var deferred = false
  private var queryRunnable: Runnable? = null
  private var progressRunnable: Runnable? = null
  /**
   * Percentage at which simulated progress stops and waits for the real result.
   */
  private var effectPercentageOf: Int = 90
  private val timeoutMillis = 300000L
  /**
   * Taken from the request in start() and passed through to requestAIGC.
   */
  private var useCache = true


  /**
   * Stores the job settings; it must run before start() or resumeJob(), because mService is
   * lateinit and both use it.
   */
  public fun configure(
    service: AIGCServer, //必填，用于请求网络
    templateId: String?,
    params: HashMap<String, String>, //必填
    autoDownload: Boolean,//下载开关
    downloader: Downloader?,//non null if autoDownload is true
    saveDir: String?,//如果autoDownload=true,必填
    userid: String,
    signKey: String,
    userLevel: Int,
    token: String,
    effectProcessTime: Long,  // 预估耗时
    effectPercentageOf: Int  // 进度条预估断点 (%)
  ) {
    this.mService = service
    this.params = params
    this.templateId = templateId
    userId = userid
    this.userLevel = userLevel
    isAutoDownload = autoDownload
    this.downloader = downloader
    this.effectProcessTime = effectProcessTime
    // A zero breakpoint falls back to 90 when a download follows, leaving room for download
    // progress, or to 95 otherwise.
    this.effectPercentageOf = if (effectPercentageOf == 0) {
      if (autoDownload) 90 else 95
    } else {
      effectPercentageOf
    }
    this.saveDir = saveDir
    this.signKey = signKey
    this.token = token
  }

  /**
   * Downloads only the first result URL and counts it; a subclass may override this to handle more
   * URLs. The list must hold at least one entry.
   */
  open fun handleResultUrls(responseUrls: List<String>) {
    downloadVideo(responseUrls[0])
    successCount++
  }

  //--------------------------cancel-----------------------------------------
  override fun cancelAIGCSuccess(response: Response<CancelResponse>?) {
    // Every branch only logs; whatever the server answers, the task is released afterwards.
    if (response == null) {
      Log.d(TAG, "AIGCTask::cancelAIGC，response=null")
    } else if (response.body() == null) {
      Log.d(TAG, "AIGCTask::cancelAIGC，body=null")
    } else if (response.body()!!.c == 200) {
      Log.d(TAG, "AIGCTask::cancel succeed!")
    } else {
      Log.d(TAG, "AIGCTask::body.c=${response.body()!!.c}, body.m=${response.body()!!.m}")
    }
    release()
  }

  override fun cancelAIGCFailure(e: Throwable?) {
    val msg = e?.message ?: "Unknown"
    Log.e(TAG, "AIGCTask::Error! fun->cancelAIGCFailure, cause=$msg")
    // Code 7000 does not retry, so reportFailure already releases; the following release() then
    // returns at once because status is 8.
    this.reportFailure(7000, msg = msg)
    release()
  }
  //------------------------create aigc task---------------------------------------

  override fun getAIGCResultSuccess(response: Response<AIGCResult>?) {
    if (response?.body() != null) {
      val result = response.body()!!
      // A 200 reply with data resets retryCount, so a later 5000 failure may retry again.
      if (result.c == 200 && result.d != null) {
        retryCount = 0
        if (result.d.waitTime > 0f) {
          // Refreshes the expected duration: the caller's effectProcessTime wins, otherwise the
          // server's seconds are used, e.g. 12.5 s becomes 12500 ms.
          val waitTime = effectProcessTime.takeIf { it > 0 } ?: (result.d.waitTime * 1000).toLong()
          setWaitTime(waitTime)
        }
        val msg =
          "c=${result.c}, status=${result.d.jobStatus}, msg=${result.m}"

        // jobStatus picks the step: fail and the named error string stop and report, success hands
        // over the results, and any other value schedules another poll.
        when (result.d.jobStatus) {
          "fail" -> {
            Log.e(TAG, "AIGCTask::Error! fun->getAIGCResultSuccess, cause=$msg")
            // Drops both pending ticks so no poll or progress message fires after the failure.
            handler.removeCallbacksAndMessages(null)
            this.reportFailure(323000, result.d.jobReason)
          }
          "success" -> {

            AnalyticsHelper.track("aisdk_aigc_success", null)
            // Stops the simulated progress; lastProgress records where download progress will
            // start.
            handler.removeMessages(100)
            lastProgress = currentProgress
            val data = result.d
            Log.d(TAG, "AIGCTask::getAIGCResultSuccess output = $data")
            taskListener?.onResultUrl(data.responseUrls[0])
            resultUrl = data.responseUrls[0]
            maskUrl = data.maskUrl
            // Each download started here increments successCount, so completion waits for the
            // result and, when present, the mask.
            if (isAutoDownload) {
              handleResultUrls(data.responseUrls)
              if (!TextUtils.isEmpty(maskUrl)) {
                downloadVideo(maskUrl!!, true)
                successCount++
              }
            } else {
              // Without a download the URLs are the result, so progress jumps to 100 and the task
              // finishes.
              currentProgress = 100f
              taskListener?.onUpdateProgress(currentProgress)
              taskListener?.onFinish()
              release()
            }
          }
          "其他错误" -> {
            Log.e(TAG, "AIGCTask::Error! fun->getAIGCResultSuccess, cause=$msg")
            handler.removeCallbacksAndMessages(null)
            this.reportFailure(323100, result.d.jobReason)
          }
          else -> {
            Log.d(TAG, "AIGCTask::getAIGCResultSuccess, result = $msg")
            // Still running: queues one poll after a sixth of the wait time, but at least 3000 ms,
            // e.g. 30000 ms gives 5000 ms. Removing first keeps only one poll pending.
            handler.removeMessages(101)
            handler.sendEmptyMessageDelayed(101, (waitTimeMillis / 6).coerceAtLeast(3000L))
          }
        }
      } else {
        val msg = if (result.d == null) {
          "code=${result.c}, d=null, msg=${result.m}"
        } else {
          "code=${result.c}, msg=${result.m}"
        }
        Log.e(TAG, "AIGCTask::Error! fun->getAIGCResultSuccess, cause=$msg")
        // Server error codes are offset into the 320000 range, e.g. c=404 becomes 320404.
        this.reportFailure(result.c + 320000, msg)
      }
    } else {
      val msg = if (response == null) {
        "response=null"
      } else if (response.body() == null) {
        "body=null, code=${response.code()}, msg=${response.message()}"
      } else {
        "code=${response.code()}, msg=${response.message()}"
      }
      Log.e(TAG, "AIGCTask::Error! fun->getAIGCResultSuccess, cause=$msg")
      // 5000 is the only code that reportFailure may retry.
      this.reportFailure(5000, msg)
    }
  }

  override fun getAIGCResultFailure(t: Throwable?) {
    val msg = t?.message ?: "Unknown"
    Log.e(TAG, "AIGCTask::getAIGCResultFailure, cause=$msg")
    // Network failures of the poll share code 5000, so they can retry up to twice.
    this.reportFailure(5000, msg)
  }

  override fun requestAIGCSuccess(response: Response<AIGCResult>?) {
    // Ignores replies once the job exists or the task is downloading, cancelled or released.
    if (status >= 4) return
    if (response?.body() != null) {
      val result = response.body()!!
      if (result.c == 200 && result.d != null && result.d.jobId != null) {
        // startTime starts the five-minute timeout that each poll checks.
        startTime = System.currentTimeMillis()
        jobId = result.d.jobId
        val isAsync = result.d.async
        jobId?.let {
          // Async jobs are polled; a sync reply already carries the result and goes straight to
          // getAIGCResultSuccess.
          if (isAsync) {
            async = true
            status = 4
            progressListener?.invoke(status, this)
            taskListener?.onUploadComplete(this)
            val estimateTimeSec = result.d.waitTime
            // First time only: sets the estimate, starts the progress ticks and schedules the
            // first poll at a third of the wait. With 30000 ms and a 90% breakpoint, ticks come
            // every 30000/90/5 = 66 ms and the first poll comes after 10000 ms.
            if (waitTimeMillis == 0L) {
              val waitTime =
                effectProcessTime.takeIf { it > 0 } ?: if (estimateTimeSec > 0f) (estimateTimeSec * 1000).toLong() else 30000L
              setWaitTime(waitTime)
              handler.sendEmptyMessageDelayed(100, waitTimeMillis / effectPercentageOf / 5)
              handler.sendEmptyMessageDelayed(101, waitTimeMillis / 3)
            } else {
              // When a wait time is already known, only the next poll is queued and the progress
              // ticks are not restarted.
              handler.sendEmptyMessageDelayed(101, (waitTimeMillis / 6).coerceAtLeast(3000L))
            }
          } else {
            async = false
            this.getAIGCResultSuccess(response)
          }
        }
      } else {
        val msg = if (result.d == null) {
          "code=${result.c}, d=null, msg=${result.m}"
        } else if (result.d.jobId == null) {
          "code=${result.c}, jobId=null, msg=${result.m}"
        } else {
          "code=${result.c}, jobId=${result.d.jobId}, msg=${result.m}"
        }
        Log.e(TAG, "AIGCTask::Error! fun->requestAIGCSuccess, cause=$msg")
        // Server errors on creation land in the 220000 range; an empty reply below gives 210000
        // plus the HTTP code.
        this.reportFailure(result.c + 220000, msg)
      }
    } else {
      val msg = if (response == null) {
        "response=null"
      } else if (response.body() == null) {
        "body=null, code=${response.code()}, msg=${response.message()}"
      } else {
        "code=${response.code()}, msg=${response.message()}"
      }
      Log.e(TAG, "AIGCTask::Error! fun->requestAIGCSuccess, case=$msg")
      // A null response contributes 0, giving 210000.
      this.reportFailure((response?.code() ?: 0) + 210000, msg)
    }
  }

  override fun uploadFaceImageFailure(e: Throwable?) {
    Log.e(TAG, "AIGCTask::Error! fun->requestAIGCFailure, throwable = $e")
    // getErrorInfo builds the reported code and message from base 100000 and the throwable.
    val error = getErrorInfo(100000, e)
    this.reportFailure(error.code, error.message)
  }

  override fun requestAIGCFailure(e: Throwable?) {
    Log.e(TAG, "AIGCTask::Error! fun->requestAIGCFailure, throwable = $e")
    val error = getErrorInfo(200000, e)
    this.reportFailure(error.code, error.message)
  }


  //------------------------upload-----------------------------------------------------
  // 辅助方法：按目标比例居中裁剪
  fun cropBitmap(bitmap: Bitmap, widthRatio: Float, heightRatio: Float): Bitmap {
    // Keeps the largest centered region of the target ratio. For example, a 1000x1000 bitmap at
    // 9:16 gives a target of 0.5625, so the crop is 562 wide at full height with an x offset of
    // 219.
    val targetRatio = widthRatio / heightRatio
    val originalRatio = bitmap.width.toFloat() / bitmap.height

    val (cropWidth, cropHeight) = if (targetRatio > originalRatio) {
      // 原图太高
      bitmap.width to (bitmap.width / targetRatio).toInt()
    } else {
      // 原图太宽
      (bitmap.height * targetRatio).toInt() to bitmap.height
    }

    return Bitmap.createBitmap(
      bitmap,
      (bitmap.width - cropWidth) / 2,
      (bitmap.height - cropHeight) / 2,
      cropWidth,
      cropHeight
    )
  }

  /**
   * Writes the returned URLs into the pair lists and caches them, then creates the job.
   */
  override fun uploadFaceImageSuccess(response: Response<UploadImageResponse>?) {
    // An upload that answers after cancel or release creates no job.
    if (status >= 7) return
    if (response?.body() != null) {
      val body = response.body()!!
      if (body.c == 200 && !body.d.isEmpty()) {
        val urls = body.d
        // Matching is by order only: the n-th URL fills the n-th empty slot, images first and then
        // the mask. This is the order in which start() queued the files.
        for (url in urls) {
          var found = false

          // 尝试更新 imagePairs，找到第一个还没有URL的项
          for (j in imagePairs.indices) {
            if (TextUtils.isEmpty(imagePairs[j].second)) {
              // 将空的URL替换为新的URL
              val cacheIndex = imagePairs[j].first
              // Saving under the pair's cache key lets a later start() with the same file skip its
              // upload for 12 hours.
              imagePairs[j] = Pair(cacheIndex, url)
              // 缓存URL
              CacheUtils.saveCache(
                mContext,
                cacheIndex, CacheData(url, cacheIndex, System.currentTimeMillis())
              )
              found = true
              break
            }
          }

          if (!found) {
            // 尝试更新 maskPairs，找到第一个还没有URL的项
            for (j in maskPairs.indices) {
              if (TextUtils.isEmpty(maskPairs[j].second)) {
                // 将空的URL替换为新的URL
                val cacheIndex = maskPairs[j].first
                maskPairs[j] = Pair(cacheIndex, url)
                // 缓存mask的URL
                Logger2.d(TAG, "Cache mask, md5= $cacheIndex , url=$url")
                CacheUtils.saveCache(
                  mContext,
                  cacheIndex, CacheData(url, cacheIndex, System.currentTimeMillis())
                )
                break
              }
            }
          }
        }

        // Status 3 means all inputs have URLs and the job is about to be created.
        status = 3
        progressListener?.invoke(status, this)

        taskListener?.onResultPaths(
          srcPaths,
          compressedImages.map { it.absolutePath },
          imagePairs.map { it.second })
        // 将 maskPairs 转换为 List<String>
        val maskList = maskPairs.map { it.second }
        //因为现在的mask也放到同一个list里边，这里的list，最多只有1位
        val maskUrl = maskList.firstOrNull()
        Logger2.d(TAG, "mask used to create task upload done = $maskUrl")
        if (!TextUtils.isEmpty(maskUrl)) {
          // The first mask URL becomes the maskUrl request parameter.
          params["maskUrl"] = maskUrl!!
        }
        val effectType = params["effectType"]
        // For effect type 2402 the first compressed image's pixel size is sent as width and
        // height.
        if (effectType != null && effectType.toInt() == 2402) {
          // 读取图片width,height,保存到params
          compressedImages.firstOrNull()?.let { file ->
            val imagePath = file.absolutePath
            val rect = BitmapUtils.getImageBounds(imagePath)
            val width = rect.width()
            val height = rect.height()
            params["width"] = width.toString()
            params["height"] = height.toString()
          }
        }
        AnalyticsHelper.track("aisdk_aigc_create", null)
        createTask()
      } else {
        val msg = if (body.d == null) {
          "code=${body.c}, body.d(url)=null, msg=${body.m}"
        } else {
          "code=${body.c}, msg=${body.m}"
        }
        taskListener?.onEvent("AIface_loadingPage_upload_failed", msg)
        Log.e(TAG, "AIGCTask::Error! fun->uploadFaceImageSuccess, cause= $msg")

        // Server errors on upload land in the 120000 range.
        this.reportFailure(body.c + 120000, msg)
      }
    } else {
      val msg = if (response == null) {
        "response=null"
      } else if (response.body() == null) {
        "body=null, code=${response.code()}, msg=${response.message()}"
      } else {
        "code=${response.code()}, msg=${response.message()}"
      }
      taskListener?.onEvent("AIface_loadingPage_upload_failed", msg)
      Log.e(TAG, "AIGCTask::Error! fun->uploadFaceImageSuccess, case=$msg")

      // Empty upload replies give 110000 plus the HTTP code, or 110000 when the response is null.
      this.reportFailure((response?.code() ?: 0) + 110000, msg)

    }
  }

  /**
   * Downloads one URL into saveDir, stores the path as the result or mask, and finishes the task
   * when the last counted download ends.
   */
  private fun downloadVideo(downloadUrl: String, isMask: Boolean = false) {
    val timestamp = System.currentTimeMillis()
    Log.d(TAG, "AIGCTask::download video url=$downloadUrl")
    var fName: String
    // The task's uid keeps tasks that download in the same millisecond off one file.
    if (isMask) fName = "${timestamp}_${taskUid}_mask.png"
    else fName = "${timestamp}_${taskUid}.png"

    val savePath = "${saveDir}${File.separator}$fName"
    // Status 5 marks the download stage.
    status = 5
    progressListener?.invoke(status, this)
    downloader!!.download(downloadUrl, savePath, object : DownloadListener {
      override fun onStart() {
        taskListener?.onDownloadStart(downloadUrl)
      }

      override fun onProgress(progress: Int) {
        // Maps the download percent onto the rest of the bar, e.g. lastProgress 90 and 50% give
        // 95.
        currentProgress = lastProgress + (progress * (100 - lastProgress)) / 100f
        taskListener?.onUpdateProgress(currentProgress)
      }

      override fun onFinish(path: String?) {
        if (path == null) {
          // This calls the listener's own onDownloadFailure, so a null path reports code 434100
          // through reportFailure.
          this.onDownloadFailure(434100, "save failed!")
          return
        } else {
          // Crop image to specified ratio if needed
          var realPath: String = path

          // For effect type 2399 the file is cropped to the width:height ratio from params and
          // saved as a new file in saveDir; realPath then points at the crop.
          if (params.containsKey("effectType") && params["effectType"] == "2399") {
            val targetWidth = params["width"]
            val targetHeight = params["height"]
            val bitmap = BitmapUtils.loadBitmap(realPath)
            val ratioBitmap = cropBitmap(bitmap, targetWidth!!.toFloat(), targetHeight!!.toFloat())
            realPath = "crop_${System.currentTimeMillis()}.png"
            val savePath = "${saveDir}${File.separator}$realPath"
            BitmapUtils.saveBitmap(ratioBitmap, savePath)
            realPath = savePath
          }
          Log.d(TAG, "AIGCTask::download save path=$realPath")

          // Completion fires once the downloads catch up with successCount, which is 2 when a mask
          // was also downloaded.
          downloadedCount++
          if (isMask) maskPath = realPath
          else resultPath = realPath

          // 检查是否所有文件都下载完成 原图/视频和蒙版都下载完成
          if (downloadedCount == successCount) {
            status = 6
            progressListener?.invoke(status, this@AIGCTask)
            currentProgress = 100f
            taskListener?.onUpdateProgress(currentProgress)
            taskListener?.onDownloadComplete(resultPath)
            taskListener?.onFinish()
            // release() clears taskListener, so every listener call has to come before it.
            release()
          }
        }
      }


      override fun onDownloadFailure(code: Int, msg: String?) {
        val realMsg = msg ?: "Unknown"
        Log.e(TAG, "AIGCTask::Error! fun->downloadVideo, download video failure, msg=$realMsg")
        this@AIGCTask.reportFailure(code, realMsg)
      }
    })
  }


  /**
   * Validates the input, then runs compression, the cache lookup and either upload or direct
   * creation on an IO coroutine.
   */
  override fun start(aiFaceRequestParam: AiFaceRequestParam) {
    // Any status above 0 means the task has already started or ended, so the call is ignored.
    if (status > 0) return
    if (isAutoDownload) {
      // Auto download needs a save directory. A trailing separator is stripped because paths are
      // built as saveDir + separator + name.
      if (saveDir.isNullOrEmpty()) {
        this.reportFailure(31100, "invalid parameter")
        return
      } else if (saveDir!!.endsWith(File.separator)) {
        // 去掉末尾的 '/'
        saveDir = saveDir!!.substring(0, saveDir!!.length - 1)
      }
    }

    if (aiFaceRequestParam.imagePaths.isNullOrEmpty()) {
      this.reportFailure(31802, "invalid width parameter")
      return
    }

    // Params and a template id are both required; without them the task fails with 31400 below.
    if (!aiFaceRequestParam.params.isNullOrEmpty() && !TextUtils.isEmpty(templateId)) {
      // 检查图片路径是否有效
      for (url in aiFaceRequestParam.imagePaths.orEmpty()) {
        // Local paths must exist; http links and empty strings are not checked here.
        if (url.isNotEmpty() && !url.startsWith("http") && !File(url).exists()) {
          this.reportFailure(31500, "invalid parameter")
          return
        }
      }
      useCache = aiFaceRequestParam.useCache
      isInterrupted = false
      srcPaths.clear()
      aiFaceRequestParam.imagePaths?.let { srcPaths.addAll(it) }
      // Registering this task as the callback routes the service's replies to the methods above.
      mService.setCallback(this)
      compressedImages.clear()
      cacheIndexUrls.clear()
      CoroutineScope(Dispatchers.IO).launch {
        // release() clears the lists under the compressedImages lock and may run on another
        // thread, so each stretch here that touches them (or the status) takes that lock and ends
        // once the status is 8.
        synchronized(compressedImages) {
          if (status == 8) return@launch
          // 遍历存储照片的列表
          srcPaths.indices.forEach { i ->
            if (srcPaths[i].isNotEmpty() && srcPaths[i].startsWith("http")) {
              // Remote links keep their source index for the later merge and are neither
              // compressed nor uploaded.
              cacheIndexUrls[i] = srcPaths[i]
            } else {
              val file = File(srcPaths[i])
              // compressedImages starts with the originals; each is replaced below by its
              // compressed or cached copy.
              compressedImages.add(file)
            }
          }
          status = 1
        }
        progressListener?.invoke(status, this@AIGCTask)
        taskListener?.onUploadStart()
        // 若已被取消 则不执行后续
        if (status >= 7) return@launch
        // Local paths keep the same order as compressedImages, so localPaths[i] is the source of
        // compressedImages[i] and keys its compression cache by path md5.
        val localPaths = srcPaths.filterNot { it.isNotEmpty() && it.startsWith("http") }
        //检查source image的有效性
        for (i in compressedImages.indices) {
          // Reads the file under the lock and stops if release() ran in the meantime.
          val file = synchronized(compressedImages) {
            if (status == 8) return@launch
            compressedImages[i]
          }
          if (FileUtils.isFileExists(file)) {
            // 尝试获取已有的压缩图片文件路径
            var cachePath: CacheCompressData? =
              CacheUtils.getCache(
                mContext, CacheUtils.getStringMd5(localPaths[i]),
                CacheCompressData::class.java
              )
            if (cachePath == null) {
              Logger2.d(TAG, " compress no cache:,md5:" + CacheUtils.getStringMd5(localPaths[i]))
            } else {
              Logger2.d(TAG, " compress has cache:" + cachePath.path + ",md5:" + CacheUtils.getStringMd5(localPaths[i]))

              if (File(cachePath.path).exists()) {
                Logger2.d(TAG, " compress file is exists：" + cachePath.path)
              } else {
                Logger2.d(TAG, " compress file not found：" + cachePath.path)
              }
            }
            if (cachePath == null ||//这里表示没有缓存 执行压缩
              (System.currentTimeMillis() - cachePath.t >= 43200000L) ||//这里表示缓存过期 也要执行压缩
              TextUtils.isEmpty(cachePath.path) ||
              !File(cachePath.path).exists()
            ) {
              //md5过期或者文件不存在了 删除
              if (cachePath != null) {
                Logger2.d(TAG, "expire,delete compress file")
                CacheUtils.removeCache(mContext, CacheUtils.getStringMd5(localPaths[i]))
              }
              // Compression runs outside the lock; only writing the result back is locked.
              val dstFile: File =
                Compressor.compress(mContext, file) {
                  resolution(aiFaceRequestParam.width, aiFaceRequestParam.height)
                  format(Bitmap.CompressFormat.JPEG)
                  size(aiFaceRequestParam.maxFileSize)
                }
              synchronized(compressedImages) {
                if (status == 8) return@launch
                compressedImages.set(i, dstFile)
              }
              // Caches the compressed path under the source path's md5 with the current time. This
              // starts a new 43200000 ms (12 hour) window, the age limit checked above.
              CacheUtils.saveCache(
                mContext,
                CacheUtils.getStringMd5(localPaths[i]),
                CacheCompressData(dstFile.absolutePath, CacheUtils.getStringMd5(localPaths[i]), System.currentTimeMillis())
              )
              Logger2.d(TAG, " compress add image path:" + dstFile.absolutePath + ",md5:" + CacheUtils.getStringMd5(localPaths[i]))
            } else {
              Logger2.d(TAG, "find compress image")
              synchronized(compressedImages) {
                if (status == 8) return@launch
                compressedImages[i] = File(cachePath.path)
              }
            }
          } else {
            // A missing source file ends the task with code 31600.
            this@AIGCTask.reportFailure(31600, "file does not exist!")
            return@launch
          }
        }
        synchronized(compressedImages) {
          // Skips the rest once the task is cancelled or released.
          if (status >= 7) return@launch
          // The listener may return replacement paths; an entry replaces the file at its index
          // only when it is non-empty and the file exists.
          val createHairPaths = taskListener?.onCompressedPaths(compressedImages.map { it.absolutePath })
          createHairPaths?.forEachIndexed { index, newPath ->
            if (!TextUtils.isEmpty(newPath)) {
              val file = File(newPath)
              if (file.exists()) {
                compressedImages.set(index, file)
              }
            }
          }
          val items = ArrayList<Pair<String, String>>()
          //解析图片缓存
          // key 格式为 "图片的md5_"+协程作用域类名小写
          compressedImages.forEach { file ->
            val cacheKey = CacheUtils.getFileMd5(file) + "_" + javaClass.simpleName.lowercase()
            val imageCache = CacheUtils.getCache<CacheData>(mContext, cacheKey, CacheData::class.java)

            when {
              // A cached URL younger than 12 hours is reused. Otherwise the stale entry is dropped
              // and the file joins the upload list with an empty URL slot.
              imageCache != null && System.currentTimeMillis() - imageCache.t < 43200000L && !TextUtils.isEmpty(imageCache.url) -> {
                // 有缓存，有效
                getImagePairs().add(Pair(cacheKey, imageCache.url))
              }

              else -> {
                // 没有缓存或者缓存无效
                if (imageCache != null) {
                  CacheUtils.removeCache(mContext, cacheKey)
                }
                items.add(Pair(cacheKey, file.absolutePath))
                //当url为空时，表示还没上传图片，等待md5结果回到调用url上传
                getImagePairs().add(Pair(cacheKey, ""))
              }
            }
          }
          pendingPath = null
          // Mask slots are rebuilt on each start.
          getMaskPairs().clear()
          aiFaceRequestParam.maskPath?.let { maskPath ->
            val maskFile = maskPath.takeIf { it.isNotEmpty() }?.let { File(it) }
            if (maskFile != null)
              // The first callback reuses a cached mask URL. The second queues the mask for upload
              // after the images, which matches the slot order used in uploadFaceImageSuccess.
              this@AIGCTask.findCache(
                "_" + javaClass.simpleName.lowercase(),
                maskFile,
                { cacheData, md5Code ->
                  // 有缓存，有效
                  getMaskPairs().add(Pair(md5Code, cacheData.url))
                  Logger2.d(TAG, "mask of $maskPath founded. cached in ${cacheData.url}, md5=$md5Code")
                },
                { cacheData, md5Code ->
                  items.add(Pair(md5Code, maskFile.absolutePath))
                  getMaskPairs().add(Pair(md5Code, ""))
                  Logger2.d(TAG, "NO cache mask found for ${maskFile.absolutePath}, md5=$md5Code")
                }
              )
          }
          // 如果所有照片都缓存了，直接创建任务
          if (items.size > 0) {
            // 构建需要上传的文件列表
            val files2Upload = ArrayList<MultipartBody.Part>().apply {
              items.forEach { item ->
                  try {
                    val multipart = CacheUtils.createMultiPartFile(item.second, "files", item.first)
                    add(multipart)
                  } catch (e: NullPointerException) {
                    // 无法构建的文件跳过
                  }
              }
            }
            // If no part could be built, the task fails with 31700 instead of uploading nothing.
            if (files2Upload.isEmpty()) {
              Log.e(TAG, "AIGCTask::Error! fun->requestAIGC params error, finish")
              this@AIGCTask.reportFailure(31700, "internal error!")
              return@launch
            }
            // Status 2 marks the upload in progress; uploadFaceImageSuccess or
            // uploadFaceImageFailure continues from here.
            status = 2
            progressListener?.invoke(status, this@AIGCTask)
            taskListener?.onImagePaths(srcPaths, compressedImages.map { it.absolutePath })
            taskListener?.onEvent("AIface_loadingPage_upload", null)

            mService.uploadFaceImage(
              mContext, userId, signKey,
              files2Upload
            )
          } else {
            // Every file had a valid cached URL, so the upload is skipped and the job is created
            // here. This repeats the steps of uploadFaceImageSuccess followed by createTask.
            status = 3
            progressListener?.invoke(status, this@AIGCTask)
            taskListener?.onResultPaths(
              srcPaths,
              compressedImages.map { it.absolutePath },
              getImagePairs().map { it.second })

            val maskCache = getMaskPairs().map { it.second }.firstOrNull()
            Logger2.d(TAG, "mask used to create task directly= $maskCache")
            if (!TextUtils.isEmpty(maskCache)) {
              params["maskUrl"] = maskCache!!
            }
            // Unlike the upload path, the effect type is read from the request params; the !!
            // relies on the earlier non-empty check.
            val effectType = aiFaceRequestParam.params!!["effectType"]
            if (effectType != null && effectType.toInt() == 2402) {
              // 读取图片width,height,保存到params
              compressedImages.firstOrNull()?.let { file ->
                val imagePath = file.absolutePath
                val rect = BitmapUtils.getImageBounds(imagePath)
                val width = rect.width()
                val height = rect.height()
                params["width"] = width.toString()
                params["height"] = height.toString()
              }
            }
            AnalyticsHelper.track("aisdk_aigc_create", null)
            val imageUrls = ArrayList<String>()
            imageUrls.addAll(getImagePairs().map { it.second })
            for ((key, value) in cacheIndexUrls.toSortedMap()) {
              // An index inside the list is inserted at that position, and a larger index is appended. For
              // example, [u0] with {1: h} becomes [u0, h].
              if (key < imageUrls.size) {
                imageUrls.add(key, value)
              } else {
                imageUrls.add(value)
              }
            }
            mService.requestAIGC(mContext, userId, signKey, params,
              imageUrls,
              userLevel,
              token,
              useCache
            )
          }
        }
      }
    } else {
      this.reportFailure(31400, "invalid parameter")
    }
  }


  /**
   * Picks up an existing job by id: it skips upload and creation, sets status 4 and asks for the
   * result at once, so getAIGCResultSuccess continues the polling.
   */
  override fun resumeJob(jobId: String, startProgress: Float) {
    if (status != 0) return
    if (jobId.isEmpty()) {
      // Invalid resume input reports code -1.
      this.reportFailure(-1, "invalid parameter")
      return
    }
    if (isAutoDownload) {
      if (saveDir.isNullOrEmpty()) {
        this.reportFailure(-1, "invalid parameter")
        return
      } else if (saveDir!!.endsWith(File.separator)) {
        // 去掉末尾的 '/'
        saveDir = saveDir!!.substring(0, saveDir!!.length - 1)
      }
    }
    this.jobId = jobId
    startTime = System.currentTimeMillis()
    mService.setCallback(this)
    status = 4
    mService.requestAIGCResult(
      mContext, userId, jobId, signKey
    )
  }


  /**
   * Tracks every failure with reason 2000000 + code, e.g. 5000 becomes 2005000. Only code 5000
   * retries, with one poll after 1000 ms, at most twice and only while canRetry() allows. Any
   * other failure stops both ticks, notifies onFailure and releases the task.
   */
  fun reportFailure(code: Int, msg: String?) {
    val params = hashMapOf("reason" to (2000000 + code).toString(), "errorMsg" to msg.toString())
    AnalyticsHelper.track("aisdk_aigc_fail", params)
    if (code == 5000 && retryCount < 2 && canRetry()) {
      // The retry only re-sends the result query, so it resumes polling of the current job.
      handler.removeMessages(101)
      handler.sendEmptyMessageDelayed(101, 1000)
      retryCount = retryCount + 1
    } else {
      handler.removeMessages(100)
      handler.removeMessages(101)
      this.taskListener?.onFailure(code, msg)
      release()
    }

  }

  override fun getTaskType(): Int {
    return 4
  }

  /** Finishing the task releases it (the makeup task finishes through this name). */
  override fun finishTask() = release()

  /**
   * Ends the task: it clears the timers, the service callback, the listener and the lists, and
   * resets the counters.
   */
  override fun release() {
    //已经结束了，不再重复触发
    if (status == 8) return
    // Pending ticks, the service callback and the listener are dropped before the lists are
    // cleared, so no later step notifies the caller.
    handler.removeCallbacksAndMessages(null)
    queryRunnable = null
    progressRunnable = null
    mService.setCallback(null)
    taskListener = null
    // Uses the same lock as the start() coroutine, so that code sees status 8 and the cleared
    // lists together.
    synchronized(compressedImages) {
      status = 8
      progressListener?.invoke(status, this)
      imagePairs.clear()
      maskPairs.clear()
      compressedImages.clear()
    }
    startTime = 0L
    downloadedCount = 0
    successCount = 0
  }

  override fun handleMessage(msg: Message) {
    when (msg.what) {
      // Message 100 is a progress tick and 101 is a result poll.
      100 -> {
        if (deferred) {
          progressRunnable = Runnable { runProgressTick(this) }
        } else {
          runProgressTick(this)
        }
      }

      101 -> {
        // The timeout is 300000 ms, five minutes, counted from startTime. startTime is set when
        // the job is created or resumed.
        if (System.currentTimeMillis() - startTime > timeoutMillis) {
          // cancel() asks the server to stop and sets status 7; reportFailure then notifies the
          // caller and releases the task.
          cancel()
          this.reportFailure(32900, "timeout")
          return
        }
        if (deferred) {
          queryRunnable = Runnable { runQueryTick(this) }
        } else {
          runQueryTick(this)
        }
      }
    }
  }


  //---------------------subs__
  open fun createTask() {
    // Builds the URL list from the uploaded image URLs in order, with remote source links put back
    // at their source index. For example, sources [http a, local] give the map {0: a} and
    // imagePairs [u1], so the list becomes [a, u1].
    val imageUrls = ArrayList<String>()
    imageUrls.addAll(imagePairs.map { it.second })
    // This uses the same merge rule as the direct-create path in start(): insert by index,
    // otherwise append.
    for ((key, value) in cacheIndexUrls.toSortedMap()) {
      if (key < imageUrls.size) {
        imageUrls.add(key, value)
      } else {
        imageUrls.add(value)
      }
    }
    mService.requestAIGC(mContext, userId, signKey, params,
      imageUrls,
      userLevel,
      token,
      useCache
    )
  }

  /**
   * Adds 0.2 per tick and reschedules until the breakpoint. At 90% and 66 ms per tick that is 450
   * ticks, about 29.7 s, close to a 30000 ms wait.
   */
  private fun runProgressTick(tasker: AIGCTask) {
    tasker.currentProgress = tasker.currentProgress + 0.2f
    tasker.taskListener?.onUpdateProgress(tasker.currentProgress)
    if (tasker.currentProgress < tasker.effectPercentageOf) {
      handler.sendEmptyMessageDelayed(100, waitTimeMillis / tasker.effectPercentageOf / 5)
    }
  }

  private fun runQueryTick(tasker: AIGCTask) {
    // Polls only when a job id, user id and sign key are present; otherwise no request is sent and
    // no further poll is queued.
    if (TextUtils.isEmpty(tasker.jobId) || TextUtils.isEmpty(tasker.userId)) return
    val params = tasker.signKey ?: return
    mService.requestAIGCResult(mContext, tasker.userId, tasker.jobId!!, params)
  }

  /**
   * Also reports the new value to the listener.
   */
  private fun setWaitTime(value: Long) {
    waitTimeMillis = value
    taskListener?.onWaitTimeChange(value)
  }

  public fun getSuccessCount(): Int {
    return successCount
  }

  public fun setSuccessCount(count: Int) {
    successCount = count
  }

  public fun getDownloadedCount(): Int {
    return downloadedCount
  }

  public fun setDownloadedCount(count: Int) {
    downloadedCount = count
  }

  public fun getLastProgress(): Float {
    return lastProgress
  }

  /**
   * Returns the live list, not a copy; start() adds to it through this getter.
   */
  public fun getImagePairs(): MutableList<Pair<String, String>> {
    return imagePairs
  }

  public fun getMaskPairs(): MutableList<Pair<String, String>> {
    return maskPairs
  }

  /**
   * Sends a server cancel only when the job id, user id and sign key exist, and the cancel reply
   * handlers then release the task. Local ticks stop either way, and status becomes 7 unless it is
   * already 7 or 8.
   */
  override fun cancel() {
    if (!TextUtils.isEmpty(jobId) && !TextUtils.isEmpty(userId)) {
      val callMap = signKey
      if (callMap != null) {
        mService.cancelAIGC(mContext, jobId!!, userId, callMap)
      }
    }
    this.handler.removeCallbacksAndMessages(null)
    if (status < 7) {
      status = 7
      progressListener?.invoke(status, this)
    }
  }

  companion object {
    private const val TAG = "AIGCTask"
  }
}
