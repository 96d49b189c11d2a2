/*
 * Supplies AdConfigLoader with the ad config's sources and turns a valid answer into an AdConfig.
 * Each source gives an AdResponse: 200 with text, 404 for a missing asset or empty cache, -200 for
 * an unset URL or failed request, otherwise the HTTP status.
 */
package com.cydelor.plutussdk.config

import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.common.AdType
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Loads the ad config document: from the config server (AdSettings.configUrl, then its fallback
 * copy), the copy cached from the last good answer, or the app's asset.
 */
class AdDataLoader(context: AdContext) : AdConfigLoader<AdConfig>(context) {
    override val configName = "AdConfig"

    override fun loadFromAsset(splash: Boolean): AdResponse = try {
        AdResponse(200, context.ctx.assets.open(context.settings.assetConfig).bufferedReader().use { it.readText() })
    } catch (e: Exception) {
        AdResponse(404, "")
    }

    override fun loadFromCache(): AdResponse {
        val data = context.spManager.getAdConfigKey()
        return if (data.isEmpty()) AdResponse(404, "") else AdResponse(200, data)
    }

    override fun saveToCache(data: String) = context.spManager.setAdConfigKey(data)

    override suspend fun loadFromServer() = get(context.settings.configUrl)

    override suspend fun loadFromDefaultServer() = get(context.settings.defaultConfigUrl)

    private fun get(url: String): AdResponse {
        // An empty URL is not requested and gives -200, the same as a failed request.
        if (url.isEmpty()) return AdResponse(-200, "")
        return try {
            // execute() blocks the calling thread; use closes the response, and a missing body
            // counts as empty text.
            client.newCall(Request.Builder().url(url).build()).execute().use {
                AdResponse(it.code, it.body?.string() ?: "")
            }
        } catch (e: Exception) {
            AdResponse(-200, "")
        }
    }

    override fun parseResponse(response: AdResponse): AdConfig? =
        if (response.isValid()) parseConfig(response.getContent()) else null

    override fun parseConfig(json: String): AdConfig? {
        val bean = parseJson(json, AdConfigBeanOld::class.java) ?: return null
        // A document without adSlotList is rejected as a whole; missing scenes become an empty
        // list.
        val (slots, appIds) = convertSlotBeans(bean.adSlotList ?: return null)
        // Missing fields take defaults: display types IS and SP with interval 0, revenue events
        // on, ruleType 0; debug and GAID stay false.
        return AdConfig(
            slots, convertSceneBeans(bean.adSceneList ?: emptyList()), appIds,
            bean.displayConfig ?: AdDisplayConfig(arrayListOf(AdType.IS.value, AdType.SP.value), 0),
            bean.revenueEventEnabled ?: true, bean.ruleType ?: 0
        )
    }

    companion object {
        /**
         * Shared by every loader, with 10-second connect and read timeouts.
         */
        private val client = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build()
    }
}
