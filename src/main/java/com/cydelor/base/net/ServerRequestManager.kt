/*
 * Issues the app's backend requests through one shared Retrofit service and hands the results to
 * caller lambdas through small Callback classes. The companion object owns the host fields, the
 * Retrofit instance and the ServerApi service. initHosts or setRemoteConfigHost must run first,
 * because the methods that call apiService directly skip the request, or report an error, while it
 * is null. Request methods build query maps from package, version code, channel and AB-test values
 * and enqueue a call; the matching callback checks the HTTP result, caches where needed and
 * invokes the success or error lambda. Downloads go through either per-file state tracking in
 * downloadZipResource or temp-file streaming with optional 7z extraction in
 * beatCloudMusicDownload, and tools data and version info are cached in filesDir and
 * AppConfigCache.
 */
package com.cydelor.base.net

import analytics.Analytics
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Log
import app.json.JsonUtils
import auth.AuthInterceptor
import callback.SocialMediaCallback
import com.android.library.common.billinglib.data.IapSyncUserInfoRequest
import com.cydelor.base.AppConfigCache
import com.cydelor.base.CountryCodeStore
import com.cydelor.base.bean.AbTestData
import com.cydelor.base.bean.AiToolData
import com.cydelor.base.bean.BannerResponse
import com.cydelor.base.bean.MagicAiResponse
import com.cydelor.base.bean.MusicCateBean
import com.cydelor.base.bean.ResourceRepo
import com.cydelor.base.bean.Response as BeanResponse
import com.cydelor.base.bean.StitchingData
import com.cydelor.base.bean.TemplateResponse
import com.cydelor.base.bean.ToolsResponse
import com.cydelor.base.bean.UpdateInformation
import com.cydelor.base.bean.UpdateVersionBean
import com.cydelor.base.manager.ResourceStateManager
import com.cydelor.base.manager.TemplateSourceManager
import com.cydelor.base.netshine.NetShine
import com.cydelor.base.other.ResourceState
import com.cydelor.base.other.UserAgent
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.FileUtils2
import com.cydelor.common.utils.IdentityUtils
import com.cydelor.common.utils.LayoutUtils
import com.cydelor.common.utils.Logger2
import com.cydelor.common.utils.SevenZUtils
import com.cydelor.iaa.sdk.IaaSdk
import com.cydelor.base.KeyValueStore
import com.cydelor.store.extension.model.DownLoadType
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.lanrovo.trafficsource.net.NetWorkResult
import converter.ConverterFactory
import crypto.EncryptUtils
import device.BitmapLoader
import device.DeviceInfo
import download.FileWriteCallback
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Singleton: the constructor is private and the only instance is Holder.manager, exposed as
 * ServerRequestManager.instance, while the Retrofit client and service it uses live in the
 * companion object.
 */
class ServerRequestManager private constructor() {

    /**
     * Fixed values passed positionally to getResourceList and getResourceListByLevel in
     * loadMusicCategories; nothing else in this class reads them.
     */
    private val appId = 999
    private val templateId = 1107
    private val categoryId = 1
    private val channelId = 1

    /**
     * Every launch on this scope in the class (banner, AB-test flag, country code) overrides the
     * main dispatcher with Dispatchers.IO.
     */
    private val scope = MainScope()


    /**
     * Base query map shared by loadHomeBanner and loadMagicAi: version code, package name as cp,
     * platform "1", ifHttps "true", packageLevel, and country only when a channel name is stored.
     * Callers add their own keys to the returned map afterwards.
     */
    private fun buildCommonParams(appContext: Context): HashMap<String, String> {
        val params = HashMap<String, String>()
        params["version"] = getAppVersionCode(appContext).toString()
        params["cp"] = appContext.packageName
        params["platform"] = "1"
        var pkgLevel = "1"
        try {
            // Any exception from getPackageLevel is swallowed, so packageLevel falls back to "1"
            // rather than failing the request.
            pkgLevel = BitmapLoader.getPackageLevel(appContext).toString()
        } catch (e: Exception) {
        }
        val appStorage = AppConfigCache
        // The channel name is read twice; when it is empty the "country" key is left out entirely,
        // and loadTemplateList uses that absence to choose its endpoint.
        if (appStorage.getChannelName(appContext).isNotEmpty()) {
            params["country"] = appStorage.getChannelName(appContext)
        }
        params["ifHttps"] = "true"
        params["packageLevel"] = pkgLevel
        return params
    }

    /**
     * Superset of buildCommonParams used only by loadTemplateList, adding the usage day from
     * getUsageDay, the language from CountryCodeStore and the stored AB-test group and name.
     */
    private fun buildParamsWithDay(appContext: Context): HashMap<String, String> {
        val params = HashMap<String, String>()
        params["version"] = getAppVersionCode(appContext).toString()
        params["cp"] = appContext.packageName
        params["platform"] = "1"
        params["ifHttps"] = "true"
        // getUsageDay also stores the first-open time when none exists yet, so the first template
        // request on a fresh install sends day "0".
        params["day"] = getUsageDay().toString()
        params["language"] = CountryCodeStore.language
        val appStorage = AppConfigCache
        if (appStorage.getChannelName(appContext).isNotEmpty()) {
            params["country"] = appStorage.getChannelName(appContext)
        }
        params["abTest"] = appStorage.abTestGroup
        params["abTestName"] = appStorage.abTestName
        // Side effect: the channel name is pushed to IaaSdk on every call, including when it is
        // empty.
        IaaSdk.setCountry(appStorage.getChannelName(appContext))
        var pkgLevel = "1"
        try {
            pkgLevel = BitmapLoader.getPackageLevel(appContext).toString()
        } catch (e: Exception) {
        }
        params["packageLevel"] = pkgLevel
        return params
    }

    /**
     * Builds a reduced query map (no ifHttps or packageLevel) and enqueues ToolsResponseCallback,
     * which writes the response to the tools cache file before passing its d field to
     * successBlock.
     */
    fun loadAiTools(
        appContext: Context,
        errorBlock: ((String) -> Unit)?,
        successBlock: ((AiToolData) -> Unit)?
    ) {
        val params = HashMap<String, String>()
        params["version"] = getAppVersionCode(appContext).toString()
        params["cp"] = appContext.packageName
        params["platform"] = "1"
        val appStorage = AppConfigCache
        if (appStorage.getChannelName(appContext).isNotEmpty()) {
            params["country"] = appStorage.getChannelName(appContext)
        }

        apiService?.let { service ->
            val toolsCall = try {
                service.getAiLab(params)
            } catch (e: InternalError) {
                errorBlock?.let {
                    it("InternalError: Invoking fill with bad arg 0, type 'Ljava/lang/String;'")
                }
                return
            }

            toolsCall?.enqueue(
                ToolsResponseCallback(
                    errorBlock,
                    successBlock,
                    this,
                    appContext
                )
            )
        }
            ?: errorBlock?.let {
                // Reached when apiService is null, and also when getAiLab returns null, because
                // toolsCall?.enqueue then makes the let block yield null instead of Unit.
                it("Something unexpected!")
            }
    }


    /**
     * Reads the default tools cache file (the path passed on is null) on a GlobalScope coroutine;
     * readCachedTools delivers the result or the error on the main thread.
     */
    fun getCachedToolsData(
        context: Context,
        successBlock: (AiToolData) -> Unit,
        errorBlock: ((String) -> Unit)?,
        lang: String? = null
    ) {
        GlobalScope.launch {
            readCachedTools(null, context, this@ServerRequestManager, successBlock, errorBlock)
        }
    }



    /**
     * Maps days since first open to a bucket: under one day gives 0, under two gives 1, and from
     * then on the value cycles. For example 3.2 days gives toInt 3, so 2 + (3 - 2) % 4 = 3, and 6
     * days gives 2 + 4 % 4 = 2. The first call ever records the current time and returns 0.
     */
    fun getUsageDay(): Int {
        val appStorage = AppConfigCache
        val createTime = appStorage.getFirstOpenTime(-1)

        if (createTime == -1L) {
            appStorage.setFirstOpenTime(System.currentTimeMillis())
            return 0
        }

        // Elapsed milliseconds divided by 86,400,000, the number of milliseconds in a day, as a
        // Float so the fractional comparisons below work; 1.5 days yields 1.
        val usageDay = (System.currentTimeMillis() - appStorage.getFirstOpenTime(-1)) / 86400000f
        return when {
            usageDay < 1 -> 0
            usageDay < 2 -> 1
            else -> 2 + (usageDay.toInt() - 2) % 4 // 第2天起在 2~5 之间循环
        }
    }

    /**
     * Runs getAbTestFlag on an IO coroutine; that function switches to the main thread before
     * calling either lambda.
     */
    fun loadAbTestFlag(
        context: Context,
        errorBlock: ((String) -> Unit)?,
        successBlock: ((String?, String?) -> Unit)?
    ) {
        scope.launch(Dispatchers.IO) {
            getAbTestFlag(context, errorBlock, successBlock)
        }
    }

    /**
     * 首页 banner 接口
     */
    fun loadHomeBanner(
        appContext: Context,
        errorBlock: ((String) -> Unit)?,
        successBlock: ((BannerResponse) -> Unit)?
    ) {
        // ifWise is set explicitly here; the request itself and the lambda calls are handled by
        // ServerRequestManagerLoadHomeBannerDataViaServer on an IO coroutine.
        val params = buildCommonParams(appContext)
        params["ifWise"] = "true"
        scope.launch(Dispatchers.IO) {
            ServerRequestManagerLoadHomeBannerDataViaServer(params, this@ServerRequestManager, errorBlock, successBlock, appContext)()
        }
    }

    /**
     * 模板列表接口
     */
    fun loadTemplateList(
        appContext: Context,
        errorBlock: ((String) -> Unit)?,
        successBlock: ((TemplateResponse) -> Unit)?
    ) {
        // Uses getResource when the params carry a country and getResourceNew otherwise, both for
        // "vibe". A null apiService returns without calling errorBlock.
        val params = buildParamsWithDay(appContext)
        val apiService = apiService ?: return
        val templateCall = try {
            if (params.containsKey("country")) {
                apiService.getResource("vibe", params)
            } else {
                apiService.getResourceNew("vibe", params)
            }
        } catch (e: InternalError) {
            errorBlock?.let {
                it("InternalError: Invoking fill with bad arg 0, type 'Ljava/lang/String;'")
            }
            return
        }

        templateCall.enqueue(
            ServerRequestManagerLoadTemplateListDataViaServerCallback(
                errorBlock,
                appContext,
                successBlock,
                this
            )
        )
    }

    /**
     * Magic AI 列表
     */
    fun loadMagicAi(
        appContext: Context,
        gender: Int,
        errorBlock: ((String) -> Unit)?,
        successBlock: ((MagicAiResponse) -> Unit)?
    ) {
        // The gender value goes out as a query parameter and is also given to AigcStyleCallback,
        // which saves the raw response under that value.
        val params = buildCommonParams(appContext)
        params["gender"] = gender.toString()
        val apiService = apiService ?: return

        val styleCall = try {
            apiService.getStyleTemplates("vibe", params)
        } catch (e: InternalError) {
            errorBlock?.let {
                it("InternalError: Invoking fill with bad arg 0, type 'Ljava/lang/String;'")
            }
            return
        }

        styleCall.enqueue(
            AigcStyleCallback(
                errorBlock,
                appContext,
                gender,
                successBlock
            )
        )
    }


    fun downloadZipResource(
        context: Context,
        fileName: String,
        zipUrl: String,
        failBlock: (String, ResourceState, String) -> Unit,
        successBlock: (Response<ResponseBody>) -> Unit
    ) {
        var url = zipUrl
        if (zipUrl.startsWith("http://")) {
            url = url.replace("http://", "https://")
        }
        url =
            "$url?cp=${context.packageName}&platform=1"


        val resourceStateManager = ResourceStateManager.instance
        val state = resourceStateManager.getResourceState(fileName)
        Logger2.debug("ServerRequestManager", "Load State: $state")

        // Returns without calling either block, so a caller asking again for a loading or loaded
        // file gets no callback from this call.
        if (state == ResourceState.LOADING || state == ResourceState.LOAD_SUCCESS) {
            return
        }

        val apiService = apiService ?: return

        // loadingUrls is keyed by the final URL with the query appended, so the same file
        // requested under two URLs is not deduplicated here, only by the state check above.
        if (loadingUrls.contains(url)) {
            return
        }
        loadingUrls.add(url)

        Logger2.debug("ServerRequestManager", "Start Loading: $fileName")
        // Marked LOADING before the call is enqueued so a repeated call for the same fileName
        // stops at the state check.
        resourceStateManager.setResourceState(fileName, ResourceState.LOADING)

        val fileCall = try {
            apiService.fetchUrl(url)
        } catch (e: InternalError) {
            // Undoes both the LOADING state and the in-flight URL, otherwise every later attempt
            // for this file or URL would return early.
            failBlock(
                fileName,
                ResourceState.LOAD_FAILED,
                "InternalError: Invoking fill with bad arg 0, type 'Ljava/lang/String;'"
            )
            resourceStateManager.setResourceState(fileName, ResourceState.LOAD_FAILED)
            loadingUrls.remove(url)
            Logger2.debug("ServerRequestManager", "Load Fail $fileName")
            return
        }

        fileCall.enqueue(ResourceDownloadCallback(fileName, url, failBlock, successBlock))
    }

    /**
     * 请求版本更新（加上3天缓存）
     */
    suspend fun requestVersion(context: Context): UpdateInformation? {
        val appStorage = AppConfigCache
        val now = System.currentTimeMillis()
        val interval = now - appStorage.updateRequestTime
        if (interval < 3 * 24 * 60 * 60 * 1000) {
            Logger2.debug("ServerRequestManager", "requestVersion: interval：$interval")
            // Cached path: parses whatever JSON was stored by the last successful request.
            return JsonUtils.fromJson(appStorage.getUpdateRequestData(), UpdateInformation::class.java)
        }
        Logger2.debug("ServerRequestManager", "requestVersion: start...")

        val ret = withContext(Dispatchers.IO) {
            runCatching {
                val params = mapOf(
                    "language" to LayoutUtils.getLocale().language,
                    "versionCode" to getAppVersionCode(context).toString(),
                    "appPackageName" to context.packageName,
                    "ifWise" to "true"
                )
                NetShine.get<UpdateVersionBean>("sweet/ncrnau/staticLoad/getUpgradedInfo", params)
            }.getOrNull()
        }

        // The timestamp is updated even when ret is null, so a failed request also suppresses new
        // requests for the next three days and the older cached data keeps being returned.
        appStorage.updateRequestTime = System.currentTimeMillis() // 避免频繁更新
        if (ret != null) {
            // Only a successful result replaces the stored JSON.
            appStorage.setUpdateRequestData(JsonUtils.toJson(ret.information))
        }
        return ret?.information
    }

    /**
     * 广告上报接口
     */
    fun reportAdEvent(times: Int, resId: Int?, reportAdType: Int, scene: String) {
        val body = HashMap<String, String>()
        body["times"] = times.toString()
        body["resId"] = resId.toString()
        body["reportAdType"] = reportAdType.toString()
        body["scene"] = scene

        val requestBody =
            RequestBody.create("application/json".toMediaTypeOrNull(), JsonUtils.toJson(body))

        val apiService = apiService ?: return

        val adShowCall = apiService.preBilling(
            KeyValueStore.getInstance().userId ?: "",
            AppContextHolder.getContext().packageName,
            getAppVersionCode(AppContextHolder.getContext()).toString(),
            "1",
            requestBody
        )

        adShowCall?.enqueue(AdShowReportCallback())
    }

    /**
     * 广告上报接口，失败时重新上报一次
     */
    fun reportAdShowWithRetry(times: Int, resId: Int?, reportAdType: Int, scene: String) {
        val body = HashMap<String?, String?>()
        body["times"] = times.toString()
        body["resId"] = resId.toString()
        body["reportAdType"] = reportAdType.toString()
        body["scene"] = scene

        val requestBody =
            RequestBody.create("application/json".toMediaTypeOrNull(), JsonUtils.toJson(body))

        val server = apiService ?: return

        val adShowCall = server.preBilling(
            KeyValueStore.getInstance().userId ?: "",
            AppContextHolder.getContext().packageName,
            getAppVersionCode(AppContextHolder.getContext()).toString(),
            "1",
            requestBody
        )
        adShowCall?.enqueue(object : Callback<NetWorkResult<Any>> {
            override fun onResponse(
                call: Call<NetWorkResult<Any>>,
                response: Response<NetWorkResult<Any>>
            ) {
                Logger2.info("adShowReport", "onResponse: " + response.body().toString())
                // isSuccessful covers any 2xx code, so the extra code check also resends on
                // responses such as 201 or 204.
                if (!response.isSuccessful || response.code() != 200) {
                    reportAdEvent(times, resId, reportAdType, scene)
                }
            }

            override fun onFailure(call: Call<NetWorkResult<Any>>, t: Throwable) {
                Logger2.info("adShowReport", "onResponse: " + t.message)
                reportAdEvent(times, resId, reportAdType, scene)
            }
        })
    }

    /**
     * 拼接模板
     */
    fun createStitchingTask(
        signKey: String,
        imageList: List<String>,
        callback: (StitchingData?) -> Unit
    ) {
        val timestamp = System.currentTimeMillis() / 1000
        val appStorage = AppContextHolder.getContext()
        val params = HashMap<String, Any>()
        params["version"] = getAppVersionCode(appStorage).toString()
        params["cp"] = appStorage.packageName
        params["platform"] = "1"
        val userId = KeyValueStore.getInstance().userId
        // The user id comes from KeyValueStore here, whereas queryStitchingTask takes it from
        // IdentityUtils.
        params["userId"] = userId ?: ""
        params["sign"] = EncryptUtils.getMD5(signKey + timestamp)
        params["timestamp"] = timestamp
        val body = JSONObject()
        val imageArray = JSONArray()
        imageList.forEach { imageUrl ->
            imageArray.put(imageUrl)
        }
        body.put("imageUrls", imageArray)

        val requestBody =
            body.toString().toRequestBody("application/json".toMediaTypeOrNull())

        val servicePost = apiService?.createStitchingTask(params, requestBody)

        servicePost?.enqueue(StitchingCallback2(callback))
    }

    /**
     * Queries a stitching task with the same version, package, sign and timestamp scheme as
     * createStitchingTask and a body of {"taskId": ...}; StitchingCallback passes the task data or
     * null.
     */
    fun queryStitchingTask(signKey: String, taskId: String, callback: (StitchingData?) -> Unit) {

        Logger2.debug("queryStitching", "taskId = $taskId")

        val timestamp = System.currentTimeMillis() / 1000
        val appStorage = AppContextHolder.getContext()
        val params = HashMap<String, Any>()
        params["version"] = getAppVersionCode(appStorage).toString()
        params["cp"] = appStorage.packageName
        params["platform"] = "1"
        val userId = IdentityUtils.getUserId(appStorage)
        params["userId"] = userId
        params["sign"] = EncryptUtils.getMD5(signKey + timestamp)
        params["timestamp"] = timestamp
        val body = JSONObject()
        body.put("taskId", taskId)

        val requestBody =
            body.toString().toRequestBody("application/json".toMediaTypeOrNull())

        val servicePost = apiService?.queryStitchingTask(params, requestBody)

        servicePost?.enqueue(StitchingCallback(callback))
    }


    /**
     * Decodes off the caller's thread on a new Default-dispatcher scope; the sign argument is
     * passed on as the JSON text that decodeResponseTask parses.
     */
    internal fun <T> decodeResponseFor(
        clazz: Class<T>,
        sign: String,
        errorBlock: ((String) -> Unit)?,
        successBlock: ((T) -> Unit)?,
        updateCacheBlock: ((String) -> Unit)?
    ) {
        CoroutineScope(Dispatchers.Default).launch {
            decodeResponseTask(sign, clazz, successBlock, updateCacheBlock, errorBlock)
        }
    }


    /**
     * 将下载完成的文件移动至目标位置
     * @param downTempFile 下载得到的 temp_xxx 文件
     * @param dstFile 目标地址文件
     * @return true=移动成功，false=移动失败
     */
    private fun moveDownloadedFile(
        type: DownLoadType?,
        downloadListener: FileWriteCallback,
        downTempFile: File,
        dstFile: File
    ): Boolean {
        val tempPath = downTempFile.absolutePath
        val tempDirPath = dstFile.parent
        // 临时解压目录
        var tempUnzipDir = File(tempDirPath, "tmp7zp" + dstFile.name)

        // 解压缩
        if (type == DownLoadType._7Z) {
            tempUnzipDir.mkdirs()
            try {
                val code =
                    SevenZUtils.extract7z(tempPath, tempUnzipDir.absolutePath, false)
                Log.d(TAG, "extract7z result: $code")
                // A non-zero extraction code counts as failure: the partial output is deleted and
                // false is returned, and the caller then reports an unzip error.
                if (code != 0) {
                    FileUtils2.deleteFile(tempUnzipDir)
                    return false
                }
            } catch (e: Exception) {
                // 解压异常
                FileUtils2.deleteFile(tempUnzipDir)
                Analytics.logEvent("package_unzip_failed", "from", "unzip_exception")
                return false
            }
            // 删除压缩包
            FileUtils2.deleteFile(downTempFile)

            // The first entry of the extraction directory becomes the thing renamed to the
            // destination, so an archive is expected to hold one top-level folder or file; it is
            // whichever entry File.listFiles returns first.
            tempUnzipDir.listFiles()?.run {
                if (isEmpty() || first() == null) {
                    FileUtils2.deleteFile(tempUnzipDir)
                    Analytics.logEvent("package_unzip_failed", "from", "unzip_exception")
                    return false
                }
                // 取解压目录下的第一个文件
                tempUnzipDir = first()
            }
            tempUnzipDir.renameTo(dstFile)
        } else {
            downTempFile.renameTo(dstFile)
        }

        // Only extracted packages have their .aac and .mp4 files rewritten; plain downloads are
        // moved as they are.
        if (type == DownLoadType._7Z) {
            // 给目标目录下的 aac、mp4 文件重新命名
            renameFilesBySuffix(dstFile.path, ".aac")
            renameFilesBySuffix(dstFile.path, ".mp4")
        }

        // For 7z this is the path of the extracted entry, e.g. /a/b/tmp7zpres/x; for other types
        // it is the unused /a/b/tmp7zpres path.
        val finalTempPath = tempUnzipDir.absoluteFile.toString()

        if (type == DownLoadType._7Z) {
            // 移除临时解压缩文件夹
            val tmpAbsDir =
                finalTempPath.substring(0, finalTempPath.lastIndexOf(File.separator))
            FileUtils2.deleteFile(File(tmpAbsDir))
        } else if (!TextUtils.isEmpty(finalTempPath)) {
            FileUtils2.deleteFile(File(finalTempPath))
        }

        downloadListener.onFinish(dstFile.absolutePath)
        return true
    }


    /**
     * 将文件夹下指定后缀的文件先复制为 temp_ 开头的文件，再重命名回原文件
     */
    private fun renameFilesBySuffix(folderPath: String, suffix: String) {
        val folder = File(folderPath)
        if (folder.exists()) {
            val files = folder.listFiles { _, name -> name.endsWith(suffix) }
            if (!files.isNullOrEmpty()) {
                for (file in files) {
                    val fileName = file.name
                    if (!TextUtils.isEmpty(fileName)) {
                        val newName =
                            fileName.substring(0, fileName.indexOf(suffix))
                        val tempFile = File(folder, "temp_" + newName + suffix)
                        FileUtils2.copyFile(file, tempFile)
                        FileUtils2.deleteFile(file)
                        tempFile.renameTo(file)
                    }
                }
            }
        }
    }

    /**
     * Streams the response body into temp_<name> next to localTempPath, reports progress, then
     * hands the temp file to moveDownloadedFile to become localTempPath. downloadListener must not
     * be null, since it is dereferenced with !!. onStart and onProgress run on the calling thread,
     * while the error reports are posted to the main dispatcher.
     */
    internal fun writeFile2DiskFor(
        response: Response<ResponseBody>,
        localTempPath: String,
        size: Long,
        downloadListener: FileWriteCallback?,
        type: DownLoadType?
    ) {
        downloadListener!!.onStart()

        val targetFile = File(localTempPath)
        var tempDirPath = targetFile.parent
        FileUtils2.createDir(tempDirPath)
        // Writing to a temp name means localTempPath only exists once the move succeeds, which is
        // what beatCloudMusicDownload checks to skip finished downloads.
        val tempFile = File(tempDirPath, "temp_" + targetFile.name)

        // 当前写入到文件的数据量
        var curLength: Long = 0
        // 文件总大小
        var totalLength: Long = 0

        val body = response.body()
        if (body == null) {
            // 响应体为空
            CoroutineScope(Dispatchers.Main).launch {
                downloadListener.reportMissingResponseBody()
            }
            return
        }

        val `is` = body.byteStream()
        totalLength = body.contentLength()

        // 获取不到文件大小时，使用传入的 size
        if (totalLength < 0) {
            totalLength = size
        }

        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(tempFile)
            val buf = ByteArray(4096)
            var len = 0
            while (`is`.read(buf).also { len = it } != -1) {
                fos.write(buf, 0, len)
                curLength += len.toLong()
                // Progress is an integer percentage: with 10,000 bytes expected, 4,096 written
                // gives 40 and 8,192 gives 81.
                if (totalLength > 0) {
                    downloadListener.onProgress("", (100 * curLength / totalLength).toInt())
                }
                // Once the written byte count reaches the expected length the temp file is moved,
                // while the loop keeps reading until read returns -1.
                if (totalLength > 0 && curLength >= totalLength) {
                    if (!moveDownloadedFile(type, downloadListener, tempFile, targetFile)) {
                        CoroutineScope(Dispatchers.Main).launch {
                            downloadListener.reportUnzipError()
                        }
                    }
                }
            }
            // Unknown-length case: the move happens only after the whole stream has been written.
            if (totalLength <= 0 && !moveDownloadedFile(type, downloadListener, tempFile, targetFile)) {
                CoroutineScope(Dispatchers.Main).launch {
                    downloadListener.reportUnzipError()
                }
            }
        } catch (e: FileNotFoundException) {
            CoroutineScope(Dispatchers.Main).launch {
                downloadListener.reportFileNotFound(e)
            }
        } catch (e: IOException) {
            CoroutineScope(Dispatchers.Main).launch {
                downloadListener.reportIoError(e)
            }
        } finally {
            // Closing happens whether the copy succeeded or not, and close errors are only printed
            // so they cannot replace an error already reported.
            try {
                fos?.flush()
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                `is`.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Reads the int versionCode of this package from PackageInfo; 0 is returned if the package
     * cannot be found, and that 0 is then sent as the version parameter.
     */
    private fun getAppVersionCode(context: Context): Int {
        val manager = context.packageManager
        try {
            val packInfo = manager.getPackageInfo(context.packageName, 0)
            return packInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return 0
    }

    /**
     * 音乐分类列表
     */
    fun loadMusicCategories(
        context: Context,
        versionCode: Int,
        lang: String,
        onFailed: ((Throwable) -> Unit)?,
        onSuccess: ((List<MusicCateBean>, ResourceRepo.Body) -> Unit)?
    ) {
        val service = apiService ?: return

        val packageLevel = BitmapLoader.getPackageLevel(context)
        val region = AppConfigCache.getChannelName(context)
        var deviceInfo: DeviceInfo? = null
        if (packageLevel < 0) {
            deviceInfo = BitmapLoader.getDeviceInfo(context)
        }
        val callback =
            ResourceCallback(onSuccess, onFailed)
        Log.e(TAG, "getResource lang = $lang, cc = $region, packageLevel = $packageLevel")

        if (deviceInfo != null) {
            val resourceCall = service.getResourceList(
                templateId, context.packageName, categoryId, appId,
                channelId, versionCode, lang, region, deviceInfo.resolution,
                deviceInfo.model, deviceInfo.osVersion,
                deviceInfo.sdkVersion.toString(),
                deviceInfo.memSize, 1,
                "true", true
            )
            resourceCall?.enqueue(callback)

        } else {
            val resourceCall = service.getResourceListByLevel(
                templateId, context.packageName, categoryId, appId,
                channelId, versionCode, lang, region, packageLevel, "true", true
            )
            resourceCall?.enqueue(callback)
        }
    }

    private var pendingListeners: Map<String?, FileWriteCallback> = ConcurrentHashMap()

    /**
     * 下载文件接口
     */
    fun beatCloudMusicDownload(
        tag: String?,
        url: String,
        localTempPath: String?,
        size: Long,
        type: DownLoadType?,
        downloadListener: FileWriteCallback?
    ) {
        if (localTempPath.isNullOrEmpty()) {
            return
        }
        if (TextUtils.isEmpty(url)) {
            return
        }
        if (FileUtils2.exists(localTempPath)) {
            downloadListener?.onFinish(localTempPath)
            return
        }

        if (apiService == null) {
            return
        }
        val callback: Callback<ResponseBody> = BeatCloudMusicDownloadCallback(
            downloadListener, this, localTempPath, size, type
        )
        // .7z URLs go through fetchUrlWithParams, which additionally sends the device signature,
        // SDK level and model; every other URL uses fetchUrlWithWise.
        if (url.endsWith(".7z")) {

            val call = apiService!!.fetchUrlWithParams(
                url,
                "true",
                BitmapLoader.getDeviceSignature(AppContextHolder.getContext()),
                Build.VERSION.SDK_INT.toString(),
                Build.MODEL
            )
            call?.enqueue(callback)
        } else {
            val call = apiService!!.fetchUrlWithWise(
                url,
                "true"
            )
            call?.enqueue(callback)
        }
    }



    /**
     * Refreshes the country code on an IO coroutine when the stored one is expired or unusable;
     * otherwise the stored code is handed to IaaSdk directly. The current code, or "" when none is
     * stored, is passed to the refresh.
     */
    fun requestCountryCode(appContext: Context) {
        val countryCode = CountryCodeStore.getInstance(appContext)?.getCountryCode()
        if (isCountryCodeExpired(appContext)) {
            scope.launch(Dispatchers.IO) {
                requestCountryCode(appContext, countryCode ?: "")
            }
        } else {
            IaaSdk.saveCountry(
                appContext,
                CountryCodeStore.getInstance(appContext)?.getCountryCode() ?: ""
            )
        }
    }

    /**
     * Expired when the stored update time is more than 7 days old (604,800,000 ms, which still
     * fits in Int) or the stored code is empty or equals "unknow" in any letter case. The !!
     * throws if CountryCodeStore gives no instance.
     */
    private fun isCountryCodeExpired(context: Context): Boolean {
        val localTime = CountryCodeStore.getInstance(context)?.getCountyCodeUpdateDate()!!
        if (System.currentTimeMillis() - localTime > (1000 * 60 * 60 * 24 * 7)) {
            return true
        }
        val oldCode = CountryCodeStore.getInstance(context)?.getCountryCode()
        return TextUtils.isEmpty(oldCode) || oldCode?.lowercase(Locale.ROOT) == "unknow"
    }

    /**
     * Sends device and system description strings with the user id as JSON to syncUserInfo, e.g. a
     * systemInfo of "OS:<release>-sdk:<sdk int>-incremental:<incremental>". SyncUserInfoCallback
     * only logs the result.
     */
    fun syncUserInfo() {
        val osInfo = "OS:${Build.VERSION.RELEASE}-sdk:${Build.VERSION.SDK_INT}-incremental:${Build.VERSION.INCREMENTAL}"
        val brandInfo =
            "${Build.BRAND}-${Build.MODEL}-${Build.MANUFACTURER}-${Build.HARDWARE}-${Build.TAGS}"
        val iapSyncUserInfoRequest = IapSyncUserInfoRequest()
        iapSyncUserInfoRequest.deviceInfo = brandInfo
        iapSyncUserInfoRequest.systemInfo = osInfo
        iapSyncUserInfoRequest.uid = KeyValueStore.getInstance().userId ?: ""
        val infoRequest = JsonUtils.toJson(iapSyncUserInfoRequest)
        val infoBody = RequestBody.create("application/json".toMediaTypeOrNull(), infoRequest)
        // Because of the safe call below, the lazy DefaultRequestParams are only built when
        // apiService exists, as a null receiver skips evaluating the arguments.
        val defaultRequestParams: Map<String, String> by lazy {
            DefaultRequestParams()
        }
        val call = apiService?.syncUserInfo(defaultRequestParams, infoBody)
        call?.enqueue(
            SyncUserInfoCallback()
        )
    }


    /**
     * Shared across all callers: the Retrofit client and ServerApi, the host values, the in-flight
     * download URLs and the cached tool set.
     */
    companion object {
        val instance = Holder.manager
        private var retrofit: Retrofit? = null
        private var apiService: ServerApi? = null

        private var pendingHost = ""

        private const val TAG = "ServerRequestManager"

        /**
         * In-flight download URLs: added by downloadZipResource and removed by it on InternalError
         * or by ResourceDownloadCallback when the call ends.
         */
        private val loadingUrls: MutableList<String> = ArrayList()

        /**
         * Base URL source for rebuildClient; starts from LocalHostConfig and is replaced by
         * initHosts or setRemoteConfigHost, the only writers.
         */
        var networkHost = LocalHostConfig.host
            private set
        /**
         * Defaults resolved through LocalHostConfig; initHosts replaces these with the beta or
         * release variant.
         */
        var faceApiHost = LocalHostConfig.resolve("https://face-api.example/")
            private set

        var cpiHost = LocalHostConfig.resolve("https://cpi.example")
            private set

        var faceApiBaseUrl = ""
            private set

        private var listenerMap: Map<String?, FileWriteCallback> = ConcurrentHashMap()

        @Volatile
        private var cachedToolList: MutableSet<String>? = null

        val cachedToolsSet: MutableSet<String>
            get() {
                if (cachedToolList == null) {
                    synchronized(ServerRequestManager::class.java) {
                        if (cachedToolList == null) {
                            cachedToolList = HashSet()
                        }
                    }
                }
                return cachedToolList!!
            }

        /**
         * Fetches the AB-test group and name through NetShine on the caller's dispatcher, then
         * calls onError with "result is null" or onResult with both fields on the main thread.
         */
        suspend fun getAbTestFlag(
            context: Context,
            onError: ((String) -> Unit)?,
            onResult: ((String?, String?) -> Unit)?
        ) {

            val result = NetShine.get<AbTestData>(
                "common/common/info/getAbTestFlag",
                mutableMapOf("cp" to context.packageName, "platform" to "1")
            )

            withContext(Dispatchers.Main) {
                Log.e(TAG, "getAbTestFlag result: $result")
                if (result == null) {
                    onError?.invoke("result is null")
                    Log.e(TAG, "getAbTestFlag failure, body is null")
                    return@withContext
                }
                onResult?.invoke(result.abTest, result.abTestName)
                Log.e(TAG, "getAbTestFlag success: $result")
            }
        }

        private fun notifyToolsData(
            toolsRef: Ref.ObjectRef<ToolsResponse>,
            onResult: ((AiToolData) -> Unit)
        ) {
            onResult(toolsRef.element.d)
        }

        private fun notifyToolsDataNull(
            onError: ((String) -> Unit)?,
        ) {
            onError?.invoke("Tools Data is null!")
        }
    

        /**
         * 使用 remote config 下发的 host 重新构建请求客户端
         */
        fun setRemoteConfigHost(remoteConfigHost: String) {
            if (TextUtils.isEmpty(remoteConfigHost)) {
                return
            }
            Logger2.info(
                "ServerRequestManager",
                "setNetworkRequestHostByRemoteConfig  before host is $networkHost"
            )
            networkHost = remoteConfigHost
            Logger2.info(
                "ServerRequestManager",
                "setNetworkRequestHostByRemoteConfig  now host is $networkHost"
            )
            rebuildClient()
        }

        /**
         * 初始化各接口 host，remote config 中有合法 host 时优先使用
         */
        fun initHosts(isBeta: Boolean) {
            val appStorage = AppConfigCache
            val host = if (!TextUtils.isEmpty(appStorage.remoteHost) &&
                !TextUtils.isEmpty(Uri.parse(appStorage.remoteHost).host)
            ) {
                Logger2.info("ServerRequestManager", "Use remote config host : " + appStorage.remoteHost)
                appStorage.remoteHost
            } else {
                Logger2.info("ServerRequestManager", "Use local config host : " + LocalHostConfig.host)
                LocalHostConfig.host
            }
            networkHost = host
            faceApiHost = LocalHostConfig.resolve(if (isBeta) "https://face-api-beta.example" else "https://face-api.example/")
            cpiHost = LocalHostConfig.resolve(if (isBeta) "https://cpi-beta.example" else "https://cpi.example")
            faceApiBaseUrl = LocalHostConfig.resolve(if (!isBeta) "https://face-api.example" else "https://face-api-beta.example")
            if (retrofit == null) {
                rebuildClient()
            }
        }

        /**
         * Builds the OkHttp client (20 s connect, 60 s read and write) and the Retrofit service on
         * networkHost plus a trailing separator. Interceptors run in the order added: query
         * rewrite, then user agent, then auth. Both fields are assigned only after the build
         * succeeds, so an exception such as an invalid base URL leaves the previous client in
         * place.
         */
        private fun rebuildClient() {
            try {
                val clientBuilder = OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)

                val builder = Retrofit.Builder()
                    .baseUrl(networkHost + File.separator)
                    .addConverterFactory(ConverterFactory.create())

                clientBuilder.addInterceptor(createCdnInterceptor())
                    .addInterceptor(UserAgent.getInterceptor())
                    .addInterceptor(AuthInterceptor.getInstance())

                retrofit = builder
                    .client(clientBuilder.build()).build()
                apiService = retrofit!!.create(ServerApi::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun createCdnInterceptor(): Interceptor {
            return Interceptor {
                return@Interceptor rewriteCdnRequest("res.example", it)
            }
        }

        // 非资源 CDN 的请求统一追加 ifWise=true
        private fun rewriteCdnRequest(originalRequestOrigin: String, chain: Interceptor.Chain): okhttp3.Response {
            val originRequest = chain.request()
            // The host comparison ignores case and must match exactly, so any other host,
            // including a subdomain, gets the extra parameter.
            return if (originalRequestOrigin.equals(originRequest.url.host, true)) {
                chain.proceed(originRequest)
            } else {
                val newUrl = originRequest.url.newBuilder()
                        .addQueryParameter("ifWise", "true")
                        .build()
                chain.proceed(originRequest.newBuilder().url(newUrl).build())
            }
        }
    }

    /**
     * The instance is created when Holder is first accessed, which the JVM's class initialisation
     * makes happen once.
     */
    private object Holder {
        val manager = ServerRequestManager()
    }

    // Ai 工具数据缓存文件名, 位于 filesDir 下.
    private val toolsCacheFileName = "ai_tools_cache"

    /**
     * 缓存服务器返回的 Ai 工具数据.
     */
    fun cacheJson(context: Context, json: String) {
        File(context.filesDir, toolsCacheFileName).writeText(json)
    }

    /**
     * 读取本地缓存的 Ai 工具数据, 结果在主线程回调.
     */
    fun getCachedToolsData(
        path: String?,
        context: Context,
        onSuccess: ((AiToolData) -> Unit)?,
        onError: ((String) -> Unit)?
    ) {
        GlobalScope.launch { readCachedTools(path, context, this@ServerRequestManager, onSuccess, onError) }
    }

    /**
     * Function object that ignores the string it receives and stores the url given at construction
     * through TemplateSourceManager.
     */
    private class SaveHomeBannerSource constructor(
        private val context: Context,
        private val url: String
    ) : (String) -> Unit {
        override fun invoke(it: String) {
            TemplateSourceManager.getInstance().saveHomeBannerSource(context, url)
        }
    }

    /**
     * Handles the tools response: only HTTP 200 with a body counts as success, in which case the
     * response is re-serialised, written to the cache file and its d field passed on. An exception
     * from serialisation, the file write or onSuccess itself ends in "Parse failed!", as does a
     * 200 with no body; other status codes report code and message.
     */
    class ToolsResponseCallback constructor(
        private val onError: ((String) -> Unit)?,
        private val onSuccess: ((AiToolData) -> Unit)?,
        private val manager: ServerRequestManager,
        private val context: Context
    ) : Callback<ToolsResponse> {
        override fun onFailure(call: Call<ToolsResponse>, t: Throwable) {
            onError?.invoke(t.toString())
        }

        override fun onResponse(call: Call<ToolsResponse>, response: Response<ToolsResponse>) {
            if (response.isSuccessful && response.code() == 200) {
                val respInfo = response.body()
                if (respInfo != null) {
                    try {
                        val json = JsonUtils.toJson(respInfo)
                        manager.cacheJson(context, json)
                        onSuccess?.invoke(respInfo.d)
                        return
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                onError?.invoke("Parse failed!")
            } else {
                val code = response.code()
                val msg = response.message()
                onError?.invoke("code = $code,  msg = $msg")
            }
        }
    }

    /**
     * 读取服务器返回的 Ai 工具缓存.
     */
    private suspend fun readCachedTools(
        json: String?,
        context: Context,
        manager: ServerRequestManager,
        onSuccess: ((AiToolData) -> Unit)?,
        onError: ((String) -> Unit)?
    ) {
        withContext(Dispatchers.IO) { readCachedToolsFromFile(json, context, manager, onSuccess, onError) }
    }

    private suspend fun readCachedToolsFromFile(
        json: String?,
        context: Context,
        manager: ServerRequestManager,
        onSuccess: ((AiToolData) -> Unit)?,
        onError: ((String) -> Unit)?
    ) {
        // 未指定路径时读取默认缓存文件
        val path = json ?: context.filesDir.toString() + "/" + manager.toolsCacheFileName
        val content = FileUtils2.readFileContent(context, path)

        var toolsResponse: ToolsResponse? = null
        // A parse exception leaves toolsResponse null, as does a null result from Gson, and both
        // end in the "cache data is null" error on the main thread.
        try {
            toolsResponse = Gson().fromJson(content, ToolsResponse::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (toolsResponse != null) {
            withContext(Dispatchers.Main) { deliverCachedTools(onSuccess, toolsResponse) }
        } else {
            withContext(Dispatchers.Main) { deliverCachedError(onError) }
        }
    }

    private fun deliverCachedTools(onSuccess: ((AiToolData) -> Unit)?, toolsResponse: ToolsResponse) {
        onSuccess?.invoke(toolsResponse.d)
    }

    private fun deliverCachedError(onError: ((String) -> Unit)?) {
        onError?.invoke("cache data is null")
    }

    private fun reportEmptyBody(onError: ((String) -> Unit)?) {
        onError?.invoke("responseBody is null")
    }

    private fun reportBannerError(onError: ((String) -> Unit)?, t: Throwable) {
        onError?.invoke(t.message ?: "")
    }

    /**
     * Reports the created task: data is passed on only when the HTTP status is 200 and the
     * envelope code is also 200; every other outcome passes null. The logged code is the HTTP code
     * even when only the envelope code failed.
     */
    class StitchingCallback2 constructor(private val onResult: (StitchingData?) -> Unit) : Callback<NetWorkResult<StitchingData>> {
        override fun onFailure(call: Call<NetWorkResult<StitchingData>>, t: Throwable) {
            Logger2.debug("startStitching", "startStitching failure. msg=$t ")
            onResult.invoke(null)
        }

        override fun onResponse(
            call: Call<NetWorkResult<StitchingData>>,
            response: Response<NetWorkResult<StitchingData>>
        ) {
            if (response.isSuccessful && response.code() == 200) {
                Logger2.debug("startStitching", "startStitching body: " + response.body())
                val resultInfo = response.body()
                if (resultInfo != null) {
                    if (resultInfo.code == 200) {
                        Logger2.debug("startStitching", "startStitching success.")
                        onResult.invoke(resultInfo.data)
                        return
                    }
                }
            }

            val code = response.code()
            val msg = response.message()
            ("startStitching failure. code=" + code + ", msg=" + msg + " ").also {
                Logger2.debug("startStitching", it)
            }
            onResult.invoke(null)
        }
    }

    /**
     * Only logs; syncUserInfo has no result for callers.
     */
    class SyncUserInfoCallback : SocialMediaCallback<Any>() {
        override fun onFail(code: Int, msg: String?, t: Throwable?) {
            Logger2.i("syncUserInfo", "onResponse: ${t?.message}")
        }

        override fun onSuccess(resp: Any) {
            Logger2.i("syncUserInfo", "onResponse: $resp")
        }
    }

    /**
     * Only logs the outcome, so a call made through reportAdEvent is never resent.
     */
    class AdShowReportCallback : Callback<NetWorkResult<Any>> {
        override fun onFailure(call: Call<NetWorkResult<Any>>, t: Throwable) {
            Logger2.i("adShowReport", "onResponse: ${t.message}")
        }

        override fun onResponse(call: Call<NetWorkResult<Any>>, response: Response<NetWorkResult<Any>>) {
            Logger2.i("adShowReport", "onResponse: ${response.body()}")
        }
    }

    /**
     * Same success rule as StitchingCallback2 for task queries: HTTP 200 and envelope code 200
     * give the data, anything else gives null.
     */
    class StitchingCallback(
        private val successCallback: (StitchingData?) -> Unit
    ) : Callback<NetWorkResult<StitchingData>> {
        override fun onFailure(call: Call<NetWorkResult<StitchingData>>, t: Throwable) {
            Logger2.log("queryStitching", "queryStitching failure. msg=$t ")
            successCallback(null)
        }

        override fun onResponse(
            call: Call<NetWorkResult<StitchingData>>,
            response: Response<NetWorkResult<StitchingData>>
        ) {
            if (response.isSuccessful && response.code() == 200) {
                Logger2.log("queryStitching", "queryStitching body: ${response.body()}")
                val body = response.body()
                if (body != null && body.code == 200) {
                    Logger2.log("queryStitching", "queryStitching success.")
                    successCallback(body.data)
                    return
                }
            }

            // 请求失败
            val code = response.code()
            val msg = response.message()
            Logger2.log("queryStitching", "queryStitching failure. code=$code, msg=$msg ")
            successCallback(null)
        }
    }

    /**
     * Reads the whole body as a UTF-8 string, parses it to MagicAiResponse, saves the raw text
     * under requestType through TemplateSourceManager and then calls successCallback. Any
     * exception in those steps, including from successCallback, goes to failureCallback as text. A
     * 200 response without a body reaches neither lambda, and a non-200 response reports code and
     * message.
     */
    class AigcStyleCallback(
        private val failureCallback: ((String) -> Unit)?,
        private val context: Context,
        private val requestType: Int,
        private val successCallback: ((MagicAiResponse) -> Unit)?
    ) : Callback<ResponseBody> {
        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            failureCallback?.invoke(t.toString())
            return
        }

        override fun onResponse(
            call: Call<ResponseBody>,
            response: Response<ResponseBody>
        ) {
            if (response.isSuccessful && response.code() == 200) {
                response.body()?.let {
                    try {
                        val body = String(it.bytes())
                        Logger2.log("loadAigcStyleDataViaServer", "responseBody:$body")
                        val magicAiResponse =
                            Gson().fromJson(body, MagicAiResponse::class.java) as MagicAiResponse
                        TemplateSourceManager.getInstance().saveAigcStyleData(context, body, requestType)
                        successCallback?.invoke(magicAiResponse)
                    } catch (e: Exception) {
                        failureCallback?.invoke(e.toString())
                    }
                    return
                }
            } else {
                val code = response.code()
                val errorBody = response.message()
                failureCallback?.invoke("code = $code,  msg = $errorBody")
            }
        }
    }

    /**
     * Finishes a downloadZipResource call for one file: it sets the file's final ResourceState,
     * reports failures through stateCallback and removes the URL from loadingUrls.
     */
    class ResourceDownloadCallback(
        private val fileName: String,
        private val newZipUrl: String,
        private val stateCallback: (String, ResourceState, String) -> Unit,
        private val successCallback: (Response<ResponseBody>) -> Unit
    ) : Callback<ResponseBody> {

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            // Analytics reporting is wrapped so that an exception while building or logging the
            // event cannot stop the state reset below.
            try {
                val map: MutableMap<String, String> = mutableMapOf("cause" to t.toString())
                if (!TextUtils.isEmpty(t.message)) {
                    map["message"] = t.message!!
                }
                if (!TextUtils.isEmpty(fileName)) {
                    map["fileName"] = fileName
                }
                if (!TextUtils.isEmpty(newZipUrl)) {
                    map["newZipUrl"] = newZipUrl
                }
                val countryCode = AppConfigCache.getCountryCode(AppContextHolder.getContext())
                map["countryCode"] = countryCode
                Analytics.logEvent("package_load_failed", map)
            } catch (_: Exception) {
            }

            if (AppConfigCache.isCrashReportEnabled()) {
                try {
                    val runtimeException =
                        RuntimeException("Download resource : $fileName use path : $newZipUrl with exception ---> ${t.message}")
                    FirebaseCrashlytics.getInstance().recordException(runtimeException)
                } catch (_: Exception) {
                }
            }
            val failedState = ResourceState.LOAD_FAILED
            stateCallback(fileName, failedState, t.toString())
            ResourceStateManager.instance.setResourceState(fileName, failedState)
            // The URL leaves the in-flight urls of downloadZipResource on failure as well as on
            // success.
            loadingUrls.remove(newZipUrl)
            Logger2.log(TAG, "Load Fail $fileName")
        }

        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            // A response with a non-2xx HTTP status is marked LOAD_FAILED; every other delivered
            // response is marked LOAD_SUCCESS before successCallback runs.
            if (!response.isSuccessful) {
                stateCallback(fileName, ResourceState.LOAD_FAILED, "code = ${response.code()}")
                ResourceStateManager.instance.setResourceState(fileName, ResourceState.LOAD_FAILED)
                loadingUrls.remove(newZipUrl)
                Logger2.log(TAG, "Load Fail $fileName")
                return
            }
            // The state is LOAD_SUCCESS before successCallback runs, while the URL is still in
            // loadingUrls until it returns, so a request for the same file made from inside
            // successCallback returns early.
            ResourceStateManager.instance
                .setResourceState(fileName, ResourceState.LOAD_SUCCESS)
            successCallback(response)
            loadingUrls.remove(newZipUrl)
            Logger2.log(TAG, "Load Success $fileName")
        }


    }

    /**
     * Delivers the category list and its body only when the list is non-empty; an empty list
     * reaches neither lambda.
     */
    class ResourceCallback(
        private val onSuccess: ((List<MusicCateBean>, ResourceRepo.Body) -> Unit)?,
        private val onFailure: ((Throwable) -> Unit)?
    ) : Callback<ResourceRepo> {

        override fun onFailure(call: Call<ResourceRepo>, t: Throwable) {
            onFailure?.invoke(t)
        }

        override fun onResponse(
            call: Call<ResourceRepo>, response: Response<ResourceRepo>
        ) {
            if (response.body() != null && response.body()!!.body != null) {
                val list = response.body()!!.body!!.list
                if (list.isNotEmpty()) {
                    onSuccess?.invoke(list, response.body()!!.body!!)
                }
                return
            }
            // A present repo without a body is ignored; only a missing response body is a failure
            if (response.body() == null) {
                // Error text is built from the errorBody object's string form, or "null" when
                // there is none.
                onFailure?.invoke(Throwable("" + response.errorBody()))
            }
        }
    }

    /**
     * Starts writeFile2DiskFor on an IO coroutine when the response has a body. Retrofit gives no
     * body for non-2xx responses, so those end in listener.onFailure on the main thread, the same
     * path as a network failure; the message is the call's string form.
     */
    class BeatCloudMusicDownloadCallback(
        private val listener: FileWriteCallback?,
        private val manager: ServerRequestManager,
        private val filePath: String,
        private val fileSize: Long,
        private val downloadType: DownLoadType?,
    ) : Callback<ResponseBody> {

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            listener?.also {
                CoroutineScope(Dispatchers.Main).launch { it.onFailure(call.toString()) }
            }
            Log.e("ServerRequestManager", "down load failure.")
        }

        override fun onResponse(
            call: Call<ResponseBody>,
            response: Response<ResponseBody>
        ) {
            response.body()?.run {
                CoroutineScope(Dispatchers.IO).launch {
                    manager.writeFile2DiskFor(
                        response, filePath, fileSize, listener, downloadType
                    )
                }
            } ?: run {
                listener?.also {
                    CoroutineScope(Dispatchers.Main).launch { it.onFailure(call.toString()) }
                }
            }
        }
    }

    /**
     * Parses the json into the given response class and reports the result on the main thread;
     * the raw json is handed over on the IO dispatcher after a successful parse.
     */
    private suspend fun <T> decodeResponseTask(
        json: String,
        clazz: Class<T>,
        onSuccess: ((T) -> Unit)?,
        onRaw: ((String) -> Unit)?,
        onError: ((String) -> Unit)?
    ) {
        // The parsed object is cast to the bean Response type to read code and message, so clazz
        // must extend it. A failed cast, a null parse result or malformed JSON ends in "request
        // error". An exception thrown by onSuccess or onRaw ends there too, after onSuccess may
        // already have run.
        withContext(Dispatchers.IO) {
            try {
                val parsed = Gson().fromJson(json, clazz)
                val response = parsed as BeanResponse
                if (response.code == 200) {
                    if (null != onSuccess) {
                        withContext(Dispatchers.Main) {
                            onSuccess.invoke(parsed)
                        }
                    }
                    if (null != onRaw) {
                        // onRaw runs only after onSuccess has returned on the main thread, and on
                        // the IO dispatcher, so it may do blocking work such as updating a cache.
                        withContext(Dispatchers.IO) {
                            onRaw.invoke(json)
                        }
                    }
                } else {
                    if (onError != null) {
                        withContext(Dispatchers.Main) {
                            onError.invoke("code = ${response.code},  msg = ${response.message}")
                        }
                    }
                }

            } catch (e: Exception) {
                if (onError != null) {
                    withContext(Dispatchers.Main) {
                        onError.invoke("request error")
                    }
                }
            }
        }
    }
}
