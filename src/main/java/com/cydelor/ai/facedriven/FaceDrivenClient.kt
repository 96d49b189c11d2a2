/*
 * Holds the timeouts a Builder chose and, on first need, the Retrofit API and Downloader made with
 * them. createTask wires these into a new FaceDrivenTask together with its project, model,
 * template, download flag and save dir.
 */
package com.cydelor.ai.facedriven

import android.content.Context
import com.cydelor.ai.downloader.Downloader
import converter.ConverterFactoryProvider
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import java.util.concurrent.TimeUnit

/**
 * Creates the face driving tasks at one host. The tasks share the API and the downloader; each has
 * its own [FaceDrivenServer], since a server reports to one task.
 */
class FaceDrivenClient private constructor(private val context: Context, private val host: String) {

    /**
     * Defaults are 60 s to connect and 5 min to read. The setters take any unit, so 2 and MINUTES
     * give 120000 ms.
     */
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

        /**
         * Timeouts are copied into the client after it is constructed. This reaches the api and
         * downloader only because both read the timeouts lazily.
         */
        fun build(): FaceDrivenClient = FaceDrivenClient(context.applicationContext, host).also {
            it.connectTimeoutMillis = connectTimeoutMillis
            it.readTimeoutMillis = readTimeoutMillis
        }
    }

    private var connectTimeoutMillis = 60L * 1000
    private var readTimeoutMillis = 5L * 60 * 1000

    /**
     * Lazy, so the API is built on the first createTask with the timeouts build() set, not with
     * the field defaults.
     */
    private val api: FaceDrivenApi by lazy {
        Retrofit.Builder()
            .client(
                OkHttpClient.Builder()
                    .connectTimeout(connectTimeoutMillis, TimeUnit.MILLISECONDS)
                    .readTimeout(readTimeoutMillis, TimeUnit.MILLISECONDS)
                    .build()
            )
            .baseUrl(host)
            .addConverterFactory(ConverterFactoryProvider.create())
            .build()
            .create(FaceDrivenApi::class.java)
    }
    /**
     * The downloader gets the same connect and read timeouts, also on first use.
     */
    private val downloader by lazy { Downloader(connectTimeoutMillis, readTimeoutMillis) }

    fun createTask(projectId: String, modelId: String, templateId: String, autoDownload: Boolean, saveDir: String?): FaceDrivenTask =
        FaceDrivenTask(context).also {
            it.configure(FaceDrivenServer(api), projectId, modelId, templateId, autoDownload, downloader, saveDir)
        }
}
