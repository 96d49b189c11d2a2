/*
 * Loads a typed ad configuration through a chain of fallbacks and hands the result to a callback.
 * `load` runs on the context's async launcher. A local-config setting or `preferCache` reads only
 * the asset or the cache. Otherwise it tries the server, then the cache, then up to five delayed
 * server retries for certain codes, then a default server, then the asset. Config from the server
 * or the default server is written back to the cache. `status` changes only inside tasks posted to
 * the context's serial launcher. `loadSync` reads cache then asset with no network. Subclasses
 * supply all loading, caching and parsing.
 */
package com.cydelor.plutussdk.config

import com.cydelor.plutussdk.AdContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import logging.AdLogger
import kotlin.math.pow

abstract class AdConfigLoader<T> (protected val context: AdContext) {

    companion object {
        private const val TAG = "[Plutus]AdDataLoader"
    }

    // 加载状态
    enum class Status {
        None,           // 未开始
        Loading,        // 加载中
        Success,        // 加载成功
        Failure,        // 加载失败
    }
    /**
     * These read `status`, which is updated by posted serial tasks, so right after a call to
     * `load` they can still show the previous state.
     */
    val isFailure get() = status == Status.Failure
    val isSuccess get() = status == Status.Success

    private var status = Status.None

    // 状态在串行任务中更新
    private fun updateStatus(value: Status) {
        // The new value is applied only when the serial task runs, so the order of updates follows
        // the order of posting.
        context.launchSerial {
            context.getLogger().debug(TAG, AdLogger.logCategory(), 0, "[Serial][LoadConfig][$configName] update LoadStatus: old:$status, new: $value")
            status = value
        }
    }

    private val label = ""

    // 失败后的重试
    private var retryCount = 0

    /**
     * `block` can run more than once: once with the cache config, and again if a later retry or
     * the default server succeeds.
     */
    fun load(preferCache: Boolean, block: (config: T?) -> Unit) = context.launchAsync {
        updateStatus(Status.Loading)
        // The `do`/`while (false)` loop runs a single pass, so each `break` ends the load at that
        // point.
        do {
            // The local-config setting overrides everything, including `preferCache`, and never
            // touches the network.
            if (context.getSettings().useLocalConfig()) {
                val config = parseResponse(loadFromAsset())
                updateStatus(if (config != null) Status.Success else Status.Failure)
                block(config)
                break
            }
            if (preferCache) {
                // If the cache does not parse, the asset config is used instead.
                val config = parseResponse(loadFromCache()) ?: parseResponse(loadFromAsset())
                updateStatus(if (config != null) Status.Success else Status.Failure)
                block(config)
                break
            }

            // Before each network or fallback step, the coroutine's `isActive` is checked so that
            // a cancelled load stops there.
            if (!isActive) break
            // 从服务器获取配置
            var response = loadFromServer()
            var config = parseResponse(response)
            if (config != null) {
                context.getLogger().info(TAG, AdLogger.logCategory(), 0, "[LoadConfig][$configName] loadFromServer success")
                // The raw data of a parsed server response is saved, so later cache loads return
                // it.
                saveToCache(response.getRawData())
                updateStatus(Status.Success)
                block(config)
                break
            }
            context.getLogger().error(TAG, AdLogger.logCategory(), 0, "[LoadConfig][$configName] loadFromServer error, code: ${response.getCode()}")
            // Only codes -200, 500 and 401 schedule server retries; any other failure code skips
            // them.
            val willReloadFromServer = response.getCode() in listOf(-200, 500, 401)

            // 如果服务器请求失败，加载缓存配置
            if (!isActive) break
            response = loadFromCache()
            config = parseResponse(response)
            // `cacheHit` later decides whether the asset is still needed if the default server
            // fails.
            val cacheHit: Boolean = if (config != null) {
                context.getLogger().info(TAG, AdLogger.logCategory(), 0, "[LoadConfig][$configName] loadFromCache success")
                updateStatus(Status.Success)
                block(config)
                true
            } else {
                context.getLogger().error(TAG, AdLogger.logCategory(), 0, "[LoadConfig][$configName] loadFromCache error, code: ${response.getCode()}")
                false
            }

            // 尝试重新拉新 web 配置
            retryCount = 0
            if (isActive && willReloadFromServer && retryCount < 5) {
                do {
                    // The wait is 2000·2^`retryCount` ms. For example, `retryCount` 0 gives 2000
                    // ms and 4 gives 32000 ms, so five retries wait 62 s in total.
                    delay(2000 * 2.0.pow(retryCount).toLong()) // 2s 4s 8s 16s 32
                    response = loadFromServer()
                    config = parseResponse(response)
                    if (config != null) {
                        context.getLogger().info(TAG, AdLogger.logCategory(), 0, "[LoadConfig][$configName] loadFromServer retry $retryCount success")
                        saveToCache(response.getRawData())
                        updateStatus(Status.Success)
                        block(config)
                        break
                    }
                    retryCount++
                    val continueRetry = retryCount < 5
                    context.getLogger().error(TAG, AdLogger.logCategory(), 0, "[LoadConfig][$configName] loadFromServer retry $retryCount, error, code: ${response.getCode()}")
                } while (isActive && continueRetry)
            }

            // `response` is the last retry's server response, or the cache response if no retry
            // ran. A code of 200 ends the load here, before the default server is tried.
            if (response.getCode() == 200) break
            // 如果以上都失败，加载默认服务器配置
            if (!isActive) break
            response = loadFromDefaultServer()
            config = parseResponse(response)
            if (config != null) {
                context.getLogger().info(TAG, AdLogger.logCategory(), 0, "[LoadConfig][$configName] loadFromDefaultServer success")
                saveToCache(response.getRawData())
                updateStatus(Status.Success)
                // The reported event names the source that finally supplied the config.
                context.reportEvent("ad_init_success_by_s3")
                block(config)
                break
            }

            // 默认服务器请求失败，如果已有缓存配置则不再加载本地，否则加载本地
            if (cacheHit) {
                // The callback already has the cache config and the status is already `Success`,
                // so the method only reports the event and stops.
                context.getLogger().error(TAG, AdLogger.logCategory(), 0, "[LoadConfig][$configName] loadFromDefaultServer error, code: ${response.getCode()}")
                context.reportEvent("ad_init_success_by_cache")
                break
            }
            // 加载本地配置
            if (!isActive) break
            // This is the last resort: if it fails, the status becomes `Failure` and `block`
            // receives null.
            response = loadFromAsset()
            config = parseResponse(response)
            if (config != null) {
                context.getLogger().info(TAG, AdLogger.logCategory(), 0, "[LoadConfig][$configName] loadFromAsset success")
                updateStatus(Status.Success)
                context.reportEvent("ad_init_success_by_local_config")
                block(config)
            } else {
                context.getLogger().error(TAG, AdLogger.logCategory(), 0, "[LoadConfig][$configName] loadFromAsset error, code: ${response.getCode()}")
                updateStatus(Status.Failure)
                context.reportEvent("ad_init_fail")
                block(null)
            }
        } while (false)
    }

    /**
     * 仅加载缓存或本地配置， 不做任何的网络请求
     */
    fun loadSync(): T? {
        // This checks `isValid` rather than parsing, loads the asset with `splash` = true, and
        // leaves `status` unchanged.
        var response = loadFromCache()
        if (!response.isValid()) {
            response = loadFromAsset(true)
        }
        return if (!response.isValid()) null else parseConfig(response.getContent())
    }

    /**
     * `splash` defaults to false. Only `loadSync` passes true.
     */
    protected abstract fun loadFromAsset(splash: Boolean = false): AdResponse

    protected abstract fun loadFromCache(): AdResponse

    protected abstract fun saveToCache(data: String)

    protected abstract suspend fun loadFromServer(): AdResponse

    protected abstract suspend fun loadFromDefaultServer(): AdResponse

    /**
     * A null return is what moves `load` on to the next fallback source.
     */
    protected abstract fun parseResponse(response: AdResponse): T?

    protected abstract fun parseConfig(json: String): T?

    protected abstract val configName: String
}
