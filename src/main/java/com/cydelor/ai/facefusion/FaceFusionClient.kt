/*
 * Builds face fusion tasks that share one signed Retrofit API and, once some task asks for auto
 * download, one Downloader. It keeps each task in a concurrent map under projectId_modelId. The
 * API is made on the first createTask with that call's sign key. Each task also receives the
 * builder's file checkers and a state listener through which it leaves the map.
 */
package com.cydelor.ai.facefusion

import android.content.Context
import com.cydelor.ai.base.FileChecker
import com.cydelor.ai.downloader.Downloader
import converter.ConverterFactoryProvider
import ib.CacheUtils
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit

/**
 * Creates the video face fusion tasks against one host. Tasks are kept by projectId_modelId until
 * they reach a final status (7 cancelled, 8 released); all share one API and one downloader.
 */
class FaceFusionClient private constructor(context: Context, private val host: String) {
    /**
     * Collects timeouts and file checkers. addInterceptor only adds a FileChecker, which each task
     * later receives.
     */
    class Builder(private val context: Context, private val host: String) {
        private val checkers = ArrayList<FileChecker>()
        private var connectTimeoutMillis = 60L * 1000
        private var downloadTimeoutMillis = 5L * 60 * 1000

        fun setConnectTimeout(timeout: Long, unit: TimeUnit): Builder {
            connectTimeoutMillis = unit.toMillis(timeout)
            return this
        }

        fun setDownloadTimeout(timeout: Long, unit: TimeUnit): Builder {
            downloadTimeoutMillis = unit.toMillis(timeout)
            return this
        }

        fun addInterceptor(checker: FileChecker): Builder {
            checkers.add(checker)
            return this
        }

        fun build(): FaceFusionClient {
            val client = FaceFusionClient(context.applicationContext, host)
            client.connectTimeoutMillis = connectTimeoutMillis
            client.downloadTimeoutMillis = downloadTimeoutMillis
            client.checkers.addAll(checkers)
            return client
        }
    }

    private val context: Context = context
    private val tasks = ConcurrentHashMap<String, FaceFusionTask>()
    private val checkers = ArrayList<FileChecker>()
    private var connectTimeoutMillis = 60L * 1000
    private var downloadTimeoutMillis = 5L * 60 * 1000
    private var api: FaceFusionApi? = null
    private var downloader: Downloader? = null

    /**
     * Called by a task with its state. Any state of 7 or above drops the task from the map by the
     * same projectId_modelId key used when it was stored.
     */
    private val stateListener = fun(state: Int, task: FaceFusionTask) {
        if (state >= 7) {
            tasks.remove(task.projectId + "_" + task.modelId)
        }
    }

    /** Every request is signed with the app secret and the time in seconds. */
    private fun createApi(appSecret: String): FaceFusionApi {
        // The connect timeout also serves as the write and read timeout for API calls; the
        // download timeout is used only for the Downloader.
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(connectTimeoutMillis, TimeUnit.MILLISECONDS)
            .writeTimeout(connectTimeoutMillis, TimeUnit.MILLISECONDS)
            .readTimeout(connectTimeoutMillis, TimeUnit.MILLISECONDS)
            .addInterceptor { chain ->
                val timeStamp = System.currentTimeMillis() / 1000
                // Time and sign are made anew for each request, the sign over the secret followed
                // by the decimal seconds, and they are sent as the sign and timeStamp headers.
                val request = chain.request().newBuilder()
                    .header("sign", CacheUtils.sign(appSecret + timeStamp))
                    .header("timeStamp", timeStamp.toString())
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

    fun getTask(projectId: String, modelId: String): FaceFusionTask? = tasks[projectId + "_" + modelId]

    /** A task of a template layer's face fusion: the user's id goes with its requests; the device id is not sent. */
    fun createTask(
        projectId: String,
        modelId: String,
        templateId: String?,
        signKey: String,
        autoDownload: Boolean,
        deviceId: String?,
        userId: String?,
    ): FaceFusionTask = createTask(projectId, modelId, templateId, signKey, autoDownload, context.cacheDir.absolutePath, 0).also {
        // This overload saves into the cache dir with user level 0, and userId is then set on the
        // task it returns.
        it.userId = userId
    }

    fun createTask(
        projectId: String,
        modelId: String,
        templateId: String?,
        signKey: String,
        autoDownload: Boolean,
        saveDir: String?,
        userLevel: Int,
    ): FaceFusionTask {
        val task = FaceFusionTask(context)
        // Only the first call's sign key is used to sign; later keys have no effect while api
        // exists.
        if (api == null) {
            api = createApi(signKey)
        }
        // Made only when a task asks for auto download, so a task created before that gets a null
        // downloader.
        if (autoDownload && downloader == null) {
            downloader = Downloader(connectTimeoutMillis, downloadTimeoutMillis)
        }
        task.configure(
            FaceFusionServer(context, api!!), projectId, modelId, templateId,
            autoDownload, downloader, saveDir, userLevel,
        )
        task.fileCheckers.addAll(checkers)
        task.setResultCallback(stateListener)
        // A task with the same key replaces the earlier one in the map.
        tasks[projectId + "_" + modelId] = task
        return task
    }
}
