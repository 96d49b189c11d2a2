package com.cydelor.ai.base

import android.content.Context
import com.cydelor.ai.aigc.AIGCServer
import com.cydelor.ai.aigc.style.AIGCTask
import com.cydelor.ai.downloader.Downloader
import converter.ConverterFactoryProvider
import ib.CacheUtils
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import retrofit2.Retrofit

/**
 * A client of the AI cloud at one host: it builds the shared [FaceFusionAigcApi] and downloader
 * once and creates the tasks, keyed by the caller's task id. By default a task is an AIGC (style
 * image) task; the photo clients create their own kinds.
 */
open class BaseAiClient(context: Context, private val host: String) {
    /**
     * Builds a client: timeouts, the file checkers every task gets, and the number of requests that
     * may run at once ([setMaxConcurrency] returns the client).
     */
    class Builder(private val context: Context, private val host: String) {
        private var connectTimeout = 60_000L
        private var readTimeout = 300_000L
        private val checkers = ArrayList<FileChecker>()

        fun setConnectTimeout(timeout: Long, unit: TimeUnit): Builder = apply { connectTimeout = unit.toMillis(timeout) }

        fun setDownloadTimeout(timeout: Long, unit: TimeUnit): Builder = apply { readTimeout = unit.toMillis(timeout) }

        fun addInterceptor(checker: FileChecker): Builder = apply { checkers.add(checker) }

        fun setMaxConcurrency(count: Int): BaseAiClient = BaseAiClient(context.applicationContext, host).also {
            it.connectTimeout = connectTimeout
            it.readTimeout = readTimeout
            it.maxConcurrency = count
            it.checkers.addAll(checkers)
        }
    }

    private val clientContext: Context = context
    private var connectTimeout = 60_000L
    private var readTimeout = 300_000L
    private var maxConcurrency = 4
    private val checkers = ArrayList<FileChecker>()
    private var service: FaceFusionAigcApi? = null
    private var downloader: Downloader? = null
    private val extraParams = HashMap<String, String>()
    private val taskMap = ConcurrentHashMap<String, BaseTask>()

    fun getHost(): String = host
    fun getConnectTimeout(): Long = connectTimeout
    fun getReadTimeout(): Long = readTimeout
    fun getService(): FaceFusionAigcApi? = service
    fun setService(service: FaceFusionAigcApi?) { this.service = service }
    fun getDownloader(): Downloader? = downloader
    fun setDownloader(downloader: Downloader?) { this.downloader = downloader }
    fun getExtraParams(): HashMap<String, String> = extraParams
    fun getTaskMap(): MutableMap<String, BaseTask> = taskMap
    fun getTask(taskId: String): BaseTask? = taskMap[taskId]

    /** Uploaded image urls every new task of this client starts from (empty: the task's own). */
    private val imageUrls = ArrayList<String>()
    fun getImageUrls(): MutableList<String> = imageUrls

    // The members above under the names the baby predict v2 client uses.
    fun getApi(): FaceFusionAigcApi? = service
    fun setApi(api: FaceFusionAigcApi?) = setService(api)
    fun createApi(host: String): FaceFusionAigcApi = createService(host)
    fun getDownloadTimeout(): Long = connectTimeout
    fun getRetryTimes(): Long = readTimeout
    fun getTasks(): MutableMap<String, BaseTask> = taskMap

    /** The API at [host]; each request carries the app version and runs within the concurrency limit. */
    fun createService(host: String): FaceFusionAigcApi {
        val dispatcher = Dispatcher().apply { maxRequests = maxConcurrency; maxRequestsPerHost = maxConcurrency }
        val client = OkHttpClient.Builder()
            .dispatcher(dispatcher)
            .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
            .readTimeout(connectTimeout, TimeUnit.MILLISECONDS)
            .writeTimeout(connectTimeout, TimeUnit.MILLISECONDS)
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("appVersion", CacheUtils.getVersion(clientContext)).build())
            }
            .build()
        return Retrofit.Builder().client(client).baseUrl(host)
            .addConverterFactory(ConverterFactoryProvider.create()).build()
            .create(FaceFusionAigcApi::class.java)
    }

    open fun createTask(aiFaceInitParam: AiFaceInitParam): BaseTask {
        val task = AIGCTask(clientContext)
        if (getService() == null) {
            setService(createService(getHost()))
        }
        if (aiFaceInitParam.isAutoDownload && getDownloader() == null) {
            setDownloader(Downloader(getConnectTimeout(), getReadTimeout()))
        }
        val params = HashMap(extraParams).apply { putAll(aiFaceInitParam.params) }
        task.configure(
            AIGCServer(clientContext, getService()!!), aiFaceInitParam.templateId, params,
            aiFaceInitParam.isAutoDownload, getDownloader(), aiFaceInitParam.saveDir,
            aiFaceInitParam.userId ?: "", aiFaceInitParam.signKey ?: "", aiFaceInitParam.userLevel,
            aiFaceInitParam.token ?: "", 0L, 0,
        )
        task.fileCheckers.addAll(checkers)
        getTaskMap()[aiFaceInitParam.taskId ?: task.hashCode().toString()] = task
        return task
    }
}
