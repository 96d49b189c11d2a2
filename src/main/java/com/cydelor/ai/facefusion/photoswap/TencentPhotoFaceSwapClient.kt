/*
 * Builds and owns face-swap tasks that reach the backend through one shared Retrofit API and, when
 * asked, one shared downloader. The Builder fixes timeouts and file checkers before any task
 * exists. createTask then lazily creates the signing API, configures a task, gives it the checkers
 * and a state listener, and stores it in a concurrent map keyed templateId_userId. findTask looks
 * tasks up by that key, and the listener drops a task once it reports state 7 or higher.
 */
package com.cydelor.ai.facefusion.photoswap

import android.content.Context
import android.util.Log
import com.cydelor.ai.base.FileChecker
import com.cydelor.ai.downloader.Downloader
import com.cydelor.ai.facefusion.FaceFusionApi
import com.cydelor.ai.facefusion.FaceFusionServer
import com.cydelor.common.utils.Logger2
import ib.CacheUtils
import converter.ConverterFactoryProvider
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class TencentPhotoFaceSwapClient private constructor(
    context: Context,
    host: String,
) {
    class Builder(
        private val context: Context,
        private val host: String,
    ) {
        private val interceptors = ArrayList<FileChecker>()
        /**
         * The defaults match the client's own: 60 s to connect and 5 min for downloads, and
         * setConnectTimeout(30, TimeUnit.SECONDS) stores 30000.
         */
        private var connectTimeoutMillis = 60L * 1000
        private var downloadTimeoutMillis = 5L * 60 * 1000

        /**
         * 设置连接超时
         * Set timeout for connect
         */
        fun setConnectTimeout(timeout: Long, unit: TimeUnit): Builder {
            connectTimeoutMillis = unit.toMillis(timeout)
            return this
        }

        fun setDownloadTimeout(timeout: Long, unit: TimeUnit): Builder {
            downloadTimeoutMillis = unit.toMillis(timeout)
            return this
        }

        /**
         * 添加文件校验逻辑
         * Add a file checker.
         */
        fun addInterceptor(interceptor: FileChecker): Builder {
            interceptors.add(interceptor)
            return this
        }

        fun build(): TencentPhotoFaceSwapClient {
            val client = TencentPhotoFaceSwapClient(
                context.applicationContext,
                host,
            )
            // The settings are copied after construction, which still takes effect because the API
            // and downloader are only created later, in createTask, which reads these fields.
            client.connectTimeoutMillis = this.connectTimeoutMillis
            client.downloadTimeoutMillis = this.downloadTimeoutMillis
            client.interceptors.addAll(interceptors)
            return client
        }
    }

    val logTag = "TencentFaceSwapClient"
    private val context: Context = context
    private val baseUrl: String = host
    private val packageName = context.packageName
    /**
     * Written by createTask and cleared by the state listener, with one entry per
     * templateId_userId pair; a later task with the same key replaces the earlier one.
     */
    private val tasks = ConcurrentHashMap<String, TencentPhotoFaceSwapTask>()
    private var connectTimeoutMillis = 60L * 1000
    private var downloadTimeoutMillis = 5L * 60 * 1000
    private val interceptors = ArrayList<FileChecker>()

    /**
     * Both start as null and are created at most once, by createTask, then shared by every later
     * task.
     */
    private var faceFusionApi: FaceFusionApi? = null
    private var downloader: Downloader? = null

    private var loggingInterceptor: HttpLoggingInterceptor =
        HttpLoggingInterceptor { message: String ->
            logFusionInfo(
                message
            )
        }.setLevel(HttpLoggingInterceptor.Level.BODY)

    /**
     * 任务发生状态变化
     */
    private val stateChangeListener = fun(state: Int, task: TencentPhotoFaceSwapTask) {
        // 删除结束的任务
        if (state >= 7) {
            // Rebuilds the same key createTask stored the task under, so a finished task is found
            // and removed; lower states leave it in the map.
            val taskKey = task.templateId + "_" + task.userId
            tasks.remove(taskKey)
            Log.d(logTag, "Remove task $taskKey")
        }
    }

    private fun logFusionInfo(message: String) {
        Logger2.log(" TencentFusionService", message)
    }

    private fun logFaceFusion(message: String) {
        Logger2.log("FaceFusionService", message)
    }

    /**
     * All three timeouts share connectTimeoutMillis, so a 30000 ms setting bounds connecting,
     * reading and writing alike.
     */
    private fun createApi(host: String, appSecret: String): FaceFusionApi {
        val time = System.currentTimeMillis() / 1000
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(this.connectTimeoutMillis, TimeUnit.MILLISECONDS)
            .writeTimeout(this.connectTimeoutMillis, TimeUnit.MILLISECONDS)
            .readTimeout(this.connectTimeoutMillis, TimeUnit.MILLISECONDS)
            .addInterceptor(HttpLoggingInterceptor { message: String ->
                logFaceFusion(
                    message
                )
            }.setLevel(HttpLoggingInterceptor.Level.BODY))
            .addInterceptor { chain: Interceptor.Chain ->
                // sign and timestamp are computed for each request
                val timeStamp = System.currentTimeMillis() / 1000
                // The signature covers the secret followed by the Unix time in seconds, e.g.
                // secret "k" at time T gives getSign("kT"); header() replaces any existing value,
                // so this version overrides one passed to faceSwap.
                val s = CacheUtils.getSign(appSecret + timeStamp)
                val request = chain.request()
                    .newBuilder()
                    .header("sign", s)
                    .header("timeStamp", timeStamp.toString())
                    .header("version", CacheUtils.getVersion(context))
                    .build()
                chain.proceed(request)
            }
            .build()

        return Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(host)
            .addConverterFactory(ConverterFactoryProvider.create())
            .build()
            .create(FaceFusionApi::class.java)
    }

    /**
     * 获取(复用)任务
     * Get or reuse task.
     */
    fun findTask(templateId: String, userid: String): TencentPhotoFaceSwapTask? {
        val taskKey = "${templateId}_$userid"
        Log.d(logTag, "Task $taskKey exists? ${tasks.containsKey(taskKey)}")
        if (tasks.containsKey(taskKey)) {
            // Returns null when no live task has this key, for example after the listener removed
            // a finished one.
            return tasks[taskKey]!!
        }
        return null
    }

    fun createTask(
        projectId: String,
        modelId: String,
        templateId: String?,
        signKey: String,
        autoDownload: Boolean,
        saveDir: String?,
        userLevel: Int
    ): TencentPhotoFaceSwapTask {
        val task = TencentPhotoFaceSwapTask(context)
        // Only the first call builds the API, so the signKey and baseUrl seen then serve every
        // later task, and later signKey arguments go unused.
        if (faceFusionApi == null) {
            faceFusionApi = createApi(baseUrl, signKey)
        }
        // Without autoDownload no downloader is made, but one created by an earlier
        // auto-downloading task is still passed to configure.
        if (autoDownload && downloader == null) {
            downloader = Downloader(connectTimeoutMillis, downloadTimeoutMillis)
        }
        task.configure(
            FaceFusionServer(context, faceFusionApi!!),
            projectId,
            modelId,
            templateId,
            autoDownload,
            downloader,
            saveDir,
            userLevel
        )
        // Every task receives the same checker instances added through the Builder.
        if (interceptors.size > 0) {
            task.fileCheckers.addAll(interceptors)
        }
        // 监听任务变化
        task.stateListener = stateChangeListener
        // Stored under the same templateId_userid form that findTask and the state listener use.
        val taskKey = task.templateId + "_" + task.userId
        tasks[taskKey] = task
        Log.d(logTag, "New task $taskKey")
        return task
    }
}
