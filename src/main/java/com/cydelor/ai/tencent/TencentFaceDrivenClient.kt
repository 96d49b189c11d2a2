package com.cydelor.ai.tencent

import android.content.Context
import android.util.Log
import com.cydelor.ai.downloader.Downloader
import com.cydelor.common.utils.Logger2
import converter.ConverterFactoryProvider
import ib.CacheUtils
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Creates the Tencent face driving tasks and keeps the running ones by project, model and template,
 * so a screen finds its task again. All tasks share one API and one downloader; each gets its own
 * [FaceDrivenService], since a service reports to one task.
 */
class TencentFaceDrivenClient private constructor(private val context: Context, private val host: String) {

    class Builder(private val context: Context, private val host: String) {
        private var connectTimeoutMillis = 60L * 1000
        private var readTimeoutMillis = 5L * 60 * 1000

        fun setConnectTimeout(timeout: Long, unit: TimeUnit): Builder {
            connectTimeoutMillis = unit.toMillis(timeout)
            return this
        }

        fun setReadTimeout(timeout: Long, unit: TimeUnit): Builder {
            readTimeoutMillis = unit.toMillis(timeout)
            return this
        }

        fun build(): TencentFaceDrivenClient =
            TencentFaceDrivenClient(context.applicationContext, host).also {
                it.connectTimeoutMillis = connectTimeoutMillis
                it.readTimeoutMillis = readTimeoutMillis
            }
    }

    private val tasks = ConcurrentHashMap<String, TencentFaceDrivenTask>()
    private var connectTimeoutMillis = 60L * 1000
    private var readTimeoutMillis = 5L * 60 * 1000
    private var api: FaceDrivenApi? = null
    private var downloader: Downloader? = null

    private fun taskKey(projectId: String, modelId: String, templateId: String) = "${projectId}_${modelId}_$templateId"

    /** Built once, signed with the first task's sign key and the time in seconds. */
    private fun createApi(signKey: String?, userId: String?): FaceDrivenApi {
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(connectTimeoutMillis, TimeUnit.MILLISECONDS)
            .writeTimeout(connectTimeoutMillis, TimeUnit.MILLISECONDS)
            .readTimeout(readTimeoutMillis, TimeUnit.MILLISECONDS)
            .addInterceptor(HttpLoggingInterceptor { Logger2.log("TencentFaceDriven", it) }
                .setLevel(HttpLoggingInterceptor.Level.BASIC))
            .addInterceptor { chain: Interceptor.Chain ->
                val timeStamp = System.currentTimeMillis() / 1000
                chain.proceed(
                    chain.request().newBuilder()
                        .header("sign", CacheUtils.getSign((signKey ?: "") + timeStamp))
                        .header("timeStamp", timeStamp.toString())
                        .header("userId", userId ?: "")
                        .header("version", CacheUtils.getVersion(context))
                        .build()
                )
            }
            .build()
        return Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(host)
            .addConverterFactory(ConverterFactoryProvider.create())
            .build()
            .create(FaceDrivenApi::class.java)
    }

    fun findTask(projectId: String, modId: String, templateId: String): TencentFaceDrivenTask? =
        tasks[taskKey(projectId, modId, templateId)]

    /**
     * A new task for the template; a zip result is asked for only when [needZip] is set, otherwise
     * the server drives the whole picture.
     */
    fun createTask(
        projectId: String, modId: String, templateId: String, autoDownload: Boolean,
        signKey: String?, saveDir: String?, needZip: Boolean, userId: String?,
    ): TencentFaceDrivenTask {
        val faceDrivenApi = api ?: createApi(signKey, userId).also { api = it }
        if (autoDownload && downloader == null) {
            downloader = Downloader(connectTimeoutMillis, readTimeoutMillis)
        }
        val key = taskKey(projectId, modId, templateId)
        val task = TencentFaceDrivenTask(context)
        task.signKey = signKey
        task.userId = userId
        task.setup(FaceDrivenService(faceDrivenApi), projectId, modId, templateId, autoDownload, downloader, saveDir, !needZip)
        // A task that ended (cancelled 7, finished 8) is dropped, so the next request starts anew.
        task.progressListener = { state, _ ->
            if (state >= 7) {
                tasks.remove(key, task)
                Log.d("TencentFaceDrivenClient", "Remove task $key")
            }
        }
        tasks[key] = task
        return task
    }
}
