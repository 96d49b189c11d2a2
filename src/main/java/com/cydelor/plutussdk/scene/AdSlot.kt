/*
 * Holds the loaded ad units for one ad slot in a UnitPool that it shares with an AdLoadManager,
 * which fills the pool and reports back through onStateChanged. updateSlotInfo must run before
 * anything reads slotInfo, because it is lateinit. showAd checks the destroyed flag, the unit id
 * and the display intervals, then shows a pooled unit. Its status listener logs each status,
 * records show times, sends click, show and revenue analytics, and reloads when revenue is
 * positive. loadAd callers that find the pool empty wait in a locked list; onStateChanged releases
 * them with the cache result, or destroy releases them with false.
 */
package com.cydelor.plutussdk.scene

import errors.AdError2
import ads.isRewardAdType
import ads.lastShowTimeKey
import analytics.AnalyticsEvent
import android.text.TextUtils
import androidx.core.os.bundleOf
import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdParams
import com.cydelor.plutussdk.channel.AdShowParams
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.unitImpl.AdUnitError
import com.cydelor.plutussdk.common.AdChannelType
import com.cydelor.plutussdk.common.AdType
import com.cydelor.plutussdk.config.AdDisplayConfig
import com.cydelor.plutussdk.manager.AdChlManager
import com.cydelor.plutussdk.manager.AdLoadManager
import com.cydelor.plutussdk.manager.AdStateCallback
import debug.DebugCategory
import kotlinx.coroutines.delay
import java.math.BigDecimal
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

class AdSlot(
    private val context: AdContext,
    chlManager: AdChlManager,
    private val adDisplayConfig: AdDisplayConfig,
) : AdStateCallback {
    /**
     * Set once by destroy through getAndSet; the show, load and query entry points check it first
     * and return an error, false, null or an empty string.
     */
    private val destroyed = AtomicBoolean(false)
    /**
     * Load callbacks waiting for the next cache state. Guarded by callbackLock, filled by loadAd
     * only when the pool is empty, and drained by onStateChanged or destroy.
     */
    private val pendingCallbacks = mutableListOf<(Boolean) -> Unit>()
    private val callbackLock = Any()
    /**
     * The same pool instance is passed to the load manager, so units it loads become visible to
     * showAd, peekUnit and getLoadedCount.
     */
    private val unitPool: UnitPool = UnitPool(context, true)

    //广告加载管理器
    private val loadManager: AdLoadManager = AdLoadManager(context, unitPool, chlManager)

    /**
     * Reading slotId, adType, getSlotLevel or canShowAd before updateSlotInfo throws
     * UninitializedPropertyAccessException.
     */
    lateinit var slotInfo: AdSlotInfo

    init {
        // Registers this slot so the load manager's cache reports reach onStateChanged and release
        // pending loadAd callbacks.
        loadManager.setStateCallback(this)
    }

    fun addUnit(ad: AdUnit) {
        unitPool.add(ad)
    }

    fun setAdParams(params: AdParams) {
        loadManager.setAdParams(params)
    }

    fun updateSlotInfo(info: AdSlotInfo) {
        slotInfo = info
        // The pool's cache size is set from the new info before the load manager receives that
        // info.
        unitPool.setCacheSize(slotInfo.cacheSize())
        loadManager.updateSlotInfo(slotInfo)
    }

    /**
     * cb can run many times: once with an AdUnitError when a check fails or no unit is found,
     * otherwise once per status change of the shown unit.
     */
    fun showAd(
        sceneId: String,
        unitId: String,
        param: AdShowParams,
        cb: (AdUnit) -> Unit
    ) {
        if (destroyed.get()) {
            cb.invoke(AdUnitError(context, -1, "slot is destroyed"))
            return
        }

        //check unitId
        if (unitId.isEmpty()) {
            // Code 1000 is returned and a load is started, so a later call may find a unit; a
            // failed interval check returns without loading.
            cb.invoke(AdUnitError(context, 1000, "adUnit is null"))
            loadAd()
            return
        }
        //check display time
        if (!canShowAd()) {
            cb.invoke(AdUnitError(context, -1, "canShow false"))
            return
        }
        // Parameters configured for this scene are applied only when the scene id has an entry;
        // otherwise param keeps its own.
        val adParams = context.adConfig().sceneParams()[sceneId]
        adParams?.let { param.setAdParams(it) }
        val unit = unitPool.getUnit(unitId)
        if (unit == null) {
            cb.invoke(AdUnitError(context, 900, "not find ad, unitId:$unitId"))
        } else {
            // The receipt price is derived from the unit's revenue by computeReceiptPrice before
            // showing.
            param.putExtra(
                "ReceiptPrice",
                computeReceiptPrice(unit)
            )
            unit.setStatusListener(object : AdUnit.AdUnitListener {
                override fun onStatusChanged(ad: AdUnit, status: AdUnit.Status) {
                    when (status) {
                        AdUnit.Status.Clicked -> {
                            context.debugLogger().info(
                                TAG,
                                DebugCategory.AD_RES_LOAD,
                                slotId,
                                "[showAd] Clicked: $ad"
                            )
                            sendClickEvent(sceneId, ad)
                        }

                        AdUnit.Status.Shown -> {
                            context.debugLogger().info(
                                TAG,
                                DebugCategory.AD_RES_LOAD,
                                slotId,
                                "[showAd] Shown: $ad"
                            )
                            saveShowTime()
                            sendShowEvent(sceneId, ad)
                            // For non-Admob units, revenue is handled at Shown and reported with
                            // revenueType 1; Paid below reports with revenueType 2 for any
                            // channel.
                            if (ad.channelType().value != AdChannelType.Admob.value) {
                                if (ad.revenue() > 0) {
                                    // Positive revenue is stored as the pool's last revenue and a
                                    // reload is started to refill the slot.
                                    unitPool.setLastRevenue(ad.revenue())
                                    Logger2.debug(TAG, "[showAd] revenue>0, load")
                                    loadAd()
                                }
                                sendRevenueEvent(sceneId, ad, 1)
                            }
                        }

                        AdUnit.Status.Paid -> {
                            if (ad.revenue() > 0) {
                                Logger2.debug(TAG, "[showAd] revenue>0, load")
                                unitPool.setLastRevenue(ad.revenue())
                                loadAd()
                            }
                            context.debugLogger().info(
                                TAG,
                                DebugCategory.AD_RES_LOAD,
                                slotId,
                                "[showAd] Paid: $ad"
                            )
                            sendRevenueEvent(sceneId, ad, 2)
                        }

                        AdUnit.Status.ShowFailed -> {
                            // Reads the error from the unit's "Error" extra; a null extra logs as
                            // null.
                            val error = ad.getExtra("Error") as AdError2?
                            context.debugLogger().warn(
                                TAG,
                                DebugCategory.AD_RES_LOAD,
                                slotId,
                                "[showAd] ShowFailed: $error, ad:$ad"
                            )
                        }

                        AdUnit.Status.RewardStart -> context.debugLogger().info(
                            TAG,
                            DebugCategory.AD_RES_LOAD,
                            slotId,
                            "[showAd] RewardStart: $ad"
                        )

                        AdUnit.Status.RewardEnd -> context.debugLogger().info(
                            TAG,
                            DebugCategory.AD_RES_LOAD,
                            slotId,
                            "[showAd] RewardEnd: $ad"
                        )

                        AdUnit.Status.Rewarded -> context.debugLogger().info(
                            TAG,
                            DebugCategory.AD_RES_LOAD,
                            slotId,
                            "[showAd] Rewarded: $ad"
                        )

                        AdUnit.Status.Closed -> {
                            if (isRewardAdType(ad.adType())) {
                                context.debugLogger().info(
                                    TAG,
                                    DebugCategory.AD_RES_LOAD,
                                    slotId,
                                    "[showAd] Closed, isRewarded: " + ad.isRewarded() + ", " + ad
                                )
                            } else {
                                context.debugLogger().info(
                                    TAG,
                                    DebugCategory.AD_RES_LOAD,
                                    slotId,
                                    "[showAd] Closed: $ad"
                                )
                            }
                        }

                        else -> {}
                    }

                    // cb receives every status, including those handled by the empty else branch.
                    // Afterwards a unit that is no longer valid is removed and destroyed, so it
                    // cannot be served again.
                    cb.invoke(ad)
                    if (!ad.isValid()) {
                        unitPool.remove(ad)
                        unitPool.destroy(ad)
                    }
                }
            })
            unit.show(param)
            // Starts a reload 3000 ms after show is requested, whatever the outcome of the show.
            context.launch {
                delay(3000)
                Logger2.debug(TAG, "[showAd] after 3000s, load")
                loadAd()
            }
        }
    }

    /**
     * revenueType is 1 when called from Shown and 2 when called from Paid. Does nothing unless
     * revenue events are enabled in the ad config.
     */
    private fun sendRevenueEvent(sceneId: String, unit: AdUnit, revenueType: Int) {
        if (context.adConfig().isRevenueEventEnabled()) {
            // Divides the unit revenue by 1000 and rounds half-up to 6 decimals, for example
            // 1.2345678 becomes 0.0012345678 and then 0.001235.
            val revenue = BigDecimal.valueOf(unit.revenue() / 1000)
                .setScale(6, BigDecimal.ROUND_HALF_UP)
                .toDouble()
            // The network label is the channel value, with "-" and the sub channel added when the
            // sub channel is non-empty.
            val adn = unit.channelType().value + (if (TextUtils.isEmpty(unit.subChannel())) "" else "-" + unit.subChannel())
            val bundle =
                bundleOf(
                    "revenueType" to revenueType,
                    "createTime" to unit.createTime(),
                    "adFormat" to unit.adType().value,
                    "revenue" to revenue,
                    "adn" to adn,
                    "unitID" to unit.unitId(),
                    "sceneId" to sceneId,
                    "adid" to slotInfo.slotId().toString(),
                    "group" to slotInfo.group().toString(),
                    "ruletype" to context.ruleConfig().ruleType().toString(),
                    "currency" to "USD",
                    "value" to revenue
                )
            // Prints up to 12 fraction digits without exponent or trailing zeros, so 0.001235
            // becomes "0.001235" in the string parameters.
            val df = DecimalFormat("0.############")
            val revenueEvent = AnalyticsEvent
                .createWithBundle(
                    "Ad_Impression_Revenue",
                    bundle
                )
            // The same revenue is sent twice: once as a realtime bundle event through sendEvent,
            // and once as string parameters through logEvent.
            revenueEvent.setRealtime(true)
            context.sendEvent(revenueEvent)
            val eventByGoogle = AnalyticsEvent.create("Ad_Impression_Revenue")
            val params: Map<String, String> = listOf(
                *arrayOf(
                    Pair("adFormat", unit.adType().value),
                    Pair("revenue", df.format(revenue)),
                    Pair("adn", adn),
                    Pair("unitID", unit.unitId()),
                    Pair("sceneId", sceneId),
                    Pair("adid", slotInfo.slotId().toString()),
                    Pair("group", slotInfo.group().toString()),
                    Pair("ruletype", context.ruleConfig().ruleType().toString()),
                    Pair("currency", "USD"),
                    Pair("value", df.format(revenue))
                )
            ).toMap()
            eventByGoogle.setParams(params)
            // Adds this impression's revenue to a running float total kept in the ad record.
            context.adRecord()
                .setSumRevenue(context.adRecord().getSumRevenue() + revenue.toFloat())
            context.logEvent(eventByGoogle)
            Logger2.debug(
                TAG,
                "[sendSumRevenueEvent] adImpression:${context.adRecord().getSumRevenue()},currentRevenue:${revenue.toFloat()}"
            )
            //check sum 大于1分钱
            if (context.adRecord().getSumRevenue() >= 0.01f) {
                // Once the total reaches 0.01, AdImpression is sent with the total formatted to at
                // most 4 decimals, for example 0.01234 gives "0.0123". Smaller totals carry over
                // to later impressions.
                val dfZero = DecimalFormat("0.####")
                val eventByGoogleFireBase = AnalyticsEvent.create("AdImpression")
                val firebaseParams: Map<String, String> =
                    mapOf(
                        Pair("fb_currency", "USD"),
                        Pair(
                            "ad_Impression_Value", dfZero.format(context.adRecord().getSumRevenue())
                        )
                    )
                eventByGoogleFireBase.setParams(firebaseParams)
                context.logEvent(eventByGoogleFireBase)
                val firebaseEvent = AnalyticsEvent
                    .createWithBundle(
                        "AdImpression",
                        bundleOf(
                            "fb_currency" to "USD",
                            "ad_Impression_Value" to dfZero.format(context.adRecord().getSumRevenue())
                        )
                    )
                firebaseEvent.setRealtime(true)
                context.sendEvent(firebaseEvent)
                // Resetting to zero means each AdImpression covers only the revenue since the
                // previous one.
                context.adRecord().setSumRevenue(0f)
            }
        }
    }

    /**
     * Sends the ad format and scene id for each Clicked status.
     */
    private fun sendClickEvent(sceneId: String, unit: AdUnit) {
        val bundle = HashMap<String, String>()
        bundle["adFormat"] = unit.adType().value
        bundle["sceneId"] = sceneId
        val clickEvent = AnalyticsEvent.createWithMap(
            "AdImpressionclick",
            bundle
        )
        context.sendEvent(clickEvent)
    }

    private fun sendShowEvent(sceneId: String, unit: AdUnit) {
        val bundle = HashMap<String, String>()
        bundle["unitID"] = unit.unitId()
        bundle["createTime"] = unit.createTime().toString()
        // The scene id is part of the event name, so each scene gets its own event name.
        context.sendEvent(AnalyticsEvent.createWithMap("ad_show_$sceneId", bundle))
    }

    /**
     * 计算回执价格，
     * 1.如果大于0.05，减去[0.01，0.05）之间的随机值
     * 2.如果大于0.01，减去0.01
     * 3.否则为0
     */
    private fun computeReceiptPrice(adUnit: AdUnit): Double {
        // Math.random() is in [0,1), so the deduction is in [0.01,0.05); revenue 0.10 gives a
        // value in (0.05,0.09], revenue 0.03 gives 0.02, and revenue 0.01 gives 0.0.
        return if (adUnit.revenue() > 0.05) {
            val deltaRevenue = Math.random() * 0.04 + 0.01
            adUnit.revenue() - deltaRevenue
        } else if (adUnit.revenue() > 0.01) {
            adUnit.revenue() - 0.01
        } else {
            0.0
        }
    }

    /**
     * 保存显示时间，
     * 分别按广告类型和广告位记录当前时间
     */
    private fun saveShowTime() {
        // One timestamp is used for both the per-type record and the per-slot record.
        val curTime = System.currentTimeMillis()
        context.adRecord().saveTypeShowTime(
            slotInfo.adType(),
            curTime
        )
        context.adRecord().saveSlotShowTime(
            slotInfo.adType(),
            slotInfo.slotId(),
            curTime
        )
    }

    /**
     * The list is copied and cleared, then each callback runs while the lock is still held. A
     * callback that calls loadAd again on an empty pool re-enters the lock and is queued for the
     * next state change.
     */
    override fun onStateChanged(hasCache: Boolean) {
        synchronized(callbackLock) {
            val callbacks = pendingCallbacks.toList()
            pendingCallbacks.clear()
            callbacks.forEach { it(hasCache) }
        }
    }

    //判断广告单元是否可以显示
    fun canShowAd(): Boolean {
        if (destroyed.get()) {
            Logger2.debug(TAG, "[canShowAd] $slotId isDestroy not show")
            return false
        }
        // The global interval applies only when this slot's ad type is listed in
        // adDisplayConfig.adType, and only the other listed types are checked. For example, with a
        // 30 s interval and another type shown 10000 ms ago, 10000 < 30000, so the result is false
        // with 20000 ms still needed. A type never shown reads -1, and the check passes.
        if (adDisplayConfig.adType.contains(slotInfo.adType().value)) {
            val tempList: MutableList<String> = ArrayList()
            for (s in adDisplayConfig.adType) {
                if (s != slotInfo.adType().value) {
                    tempList.add(s)
                }
            }
            if (tempList.isNotEmpty()) {
                // check shared lastShowTime
                for (adType in tempList) {
                    val lastShowTime: Long = context.adRecord().getLong(
                        lastShowTimeKey(adType), -1L
                    )
                    val elapseTime = System.currentTimeMillis() - lastShowTime
                    Logger2.debug(
                        TAG,
                        "[canShowAd] adType:" + adType + " lastShowTime:" + lastShowTime + " elapseTime:" + elapseTime + " global displayInterval:" + adDisplayConfig.displayInterval * 1000
                    )
                    if (elapseTime < adDisplayConfig.displayInterval * 1000) {
                        context.debugLogger().warn(
                            TAG,
                            DebugCategory.AD_RES_LOAD,
                            slotId,
                            "[canShowAd] " + slotInfo.adType().value
                                    + " canShow false, the global display interval is not reached，still need: "
                                    + (adDisplayConfig.displayInterval * 1000 - elapseTime)
                        )
                        //间隔不到，不能显示广告
                        return false
                    }
                }
            }
        }
        // The slot interval is in seconds; zero or a negative value turns the per-slot check off.
        val displayIntervalMsc: Int = slotInfo.displayInterval() * 1000
        // check slot set displayIntervalMsc
        if (displayIntervalMsc <= 0) {
            return true
        }
        val lastShowTime: Long =
            context.adRecord().getSlotShowTime(slotInfo.adType(), slotId, -1L)
        context.adConfig()
        // A slot with no recorded show time can always show.
        if (lastShowTime < 0) {
            return true
        }
        val elapseTimeSlot: Long = System.currentTimeMillis() - lastShowTime
        // For example, an interval of 60 gives 60000 ms; a show 45000 ms ago fails with 15000 ms
        // still needed.
        if (elapseTimeSlot < displayIntervalMsc) {
            context.debugLogger().warn(
                TAG,
                DebugCategory.AD_RES_LOAD,
                slotId,
                "[ShowAd] " + slotInfo.adType().value
                        + " canShow false, the slot display interval is not reached，still need: " + (displayIntervalMsc - elapseTimeSlot)
            )
            //间隔不到，不能显示广告
            return false
        }
        return true
    }

    /**
     * Counts pooled units without checking the destroyed flag or the display intervals.
     */
    fun getLoadedCount(): Int = unitPool.size()

    /**
     * An unknown unit id is ignored. An Idle unit only triggers a warning and is still closed.
     */
    fun closeAd(unitId: String) {
        if (destroyed.get()) {
            return
        }
        val adUnit = unitPool.getUnit(unitId)
        if (adUnit?.status() == AdUnit.Status.Idle) {
            context.debugLogger().warn(
                TAG,
                DebugCategory.AD_RES_LOAD,
                slotId,
                "Warning!, ad is not shown before closed!"
            )
        }
        adUnit?.close()
    }

    //获取广告已经加载的单元Id
    fun getShowingUnitId(): String {
        if (destroyed.get()) {
            return ""
        }
        if (!canShowAd()) {
            return ""
        }
        // Returns the id of the unit the pool peeks for this slot, or an empty string when there
        // is none.
        return unitPool.peek(slotId)?.unitId() ?: ""
    }

    val slotId: Int
        get() = slotInfo.slotId()

    val adType: AdType
        get() = slotInfo.adType()

    fun getSlotLevel(): Int = slotInfo.level()

    /**
     * A destroyed slot reports as empty; withClear is passed to the pool's isEmpty.
     */
    fun isEmpty(withClear: Boolean = false): Boolean {
        if (destroyed.get()) {
            return true
        }
        return unitPool.isEmpty(withClear)
    }

    /**
     * An empty pool starts a load and returns false; otherwise the display intervals decide.
     */
    fun canShowOrLoad(): Boolean {
        if (destroyed.get()) {
            return false
        }
        if (unitPool.size() == 0) {
            loadAd()
            return false
        }
        return canShowAd()
    }

    /**
     * When the pool has units, function gets true at once. When the pool is empty, function waits
     * for onStateChanged. A load is started in both cases.
     */
    fun loadAd(function: ((Boolean) -> Unit)? = null) {
        if (destroyed.get()) {
            function?.invoke(false)
            return
        }
        val count = unitPool.size()
        if (count > 0) {
            function?.invoke(true)
        }
        if (function != null && count <= 0) {
            synchronized(callbackLock) {
                pendingCallbacks.add(function)
            }
        }
        loadManager.load()
    }

    /**
     * 手动暂停自动更新
     * 仅适用于BA和Mrec类型广告
     */
    fun pauseAutoUpdate() {
        // Only BA and MREC slots change the pool's auto-update setting; other types do nothing.
        if (this.adType == AdType.BA || this.adType == AdType.MREC) {
            context.debugLogger().warn(
                TAG,
                DebugCategory.AD_RES_LOAD,
                slotId,
                "[showAd] " + this.adType.value + " autoUpdate paused"
            )
            unitPool.setAutoUpdate(false)
        }
    }

    /**
     * 手动恢复自动更新
     * 仅适用于BA和Mrec类型广告
     */
    fun resumeAutoUpdate() {
        if (this.adType == AdType.BA || this.adType == AdType.MREC) {
            context.debugLogger().warn(
                TAG,
                DebugCategory.AD_RES_LOAD,
                slotId,
                "[showAd] " + this.adType.value + " autoUpdate resumed"
            )
            unitPool.setAutoUpdate(true)
        }
    }

    fun getCurrentUnit(): AdUnit? {
        return unitPool.current()
    }

    fun getUnit(unitId: String): AdUnit? {
        return unitPool.getUnit(unitId)
    }

    /**
     * Built on getShowingUnitId, so it also applies the destroyed flag and the display intervals.
     */
    fun isReady(): Boolean = getShowingUnitId().isNotEmpty()

    fun load(function: ((Boolean) -> Unit)? = null) = loadAd(function)

    fun updateParams(params: AdParams) = setAdParams(params)

    /**
     * Unlike getShowingUnitId, this skips the display-interval check.
     */
    fun peekUnit(): AdUnit? = if (destroyed.get()) null else unitPool.peek(slotId)

    fun isLoading() = loadManager.isLoading

    fun destroy() {
        // getAndSet makes teardown run only once; later calls return immediately.
        if (destroyed.getAndSet(true)) return
        unitPool.clear()
        synchronized(callbackLock) {
            // Waiting loadAd callers are answered with false so none is left pending.
            pendingCallbacks.forEach { it(false) }
            pendingCallbacks.clear()
        }
    }

    companion object {
        private const val TAG = "[Plutus]AdSlot"
    }
}
