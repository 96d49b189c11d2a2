package com.cydelor.plutussdk.manager

import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdParams
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.unitImpl.AdUnitError
import com.cydelor.plutussdk.channel.unitImpl.AdUnitFailed
import com.cydelor.plutussdk.common.AdType
import com.cydelor.plutussdk.loader.AdLoader
import com.cydelor.plutussdk.scene.AdSlotInfo
import com.cydelor.plutussdk.scene.AdUnitInfo
import com.cydelor.plutussdk.scene.UnitPool
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Fills a slot's pool. A load round asks the slot's units, best price first, until one gives an
 * ad: a bidding unit is bid on first and loaded if the bid succeeds, a waterfall unit is loaded
 * directly; each request may take the slot's timeout. A round without an ad is retried
 * retryCount times, retryTime seconds apart. The state callback hears whether the pool has an ad
 * when loading ends; a pool below its cache size is topped up after each success.
 */
class AdLoadManager(private val context: AdContext, private val unitPool: UnitPool, private val chlManager: AdChlManager) {
    private var stateCallback: AdStateCallback? = null
    private var adParams: AdParams? = null
    private var slotInfo: AdSlotInfo? = null
    @Volatile
    var isLoading = false
        private set

    fun setStateCallback(callback: AdStateCallback) {
        stateCallback = callback
    }

    fun setAdParams(params: AdParams) {
        adParams = params
    }

    fun updateSlotInfo(info: AdSlotInfo) {
        slotInfo = info
    }

    fun load() {
        val info = slotInfo ?: return
        if (isLoading) return
        if (unitPool.size() >= info.cacheSize()) {
            stateCallback?.onStateChanged(true)
            return
        }
        isLoading = true
        context.launch {
            var loaded = loadRound(info)
            var retry = 0
            while (!loaded && retry < info.maxRetry) {
                retry++
                delay(info.retryInterval.coerceAtLeast(1) * 1000L)
                loaded = loadRound(info)
            }
            isLoading = false
            Logger2.debug(TAG, "slot ${info.slotId()} load ${if (loaded) "success" else "failure"}, cached ${unitPool.size()}")
            stateCallback?.onStateChanged(unitPool.size() > 0)
            if (loaded && unitPool.size() < info.cacheSize()) load()
        }
    }

    private suspend fun loadRound(info: AdSlotInfo): Boolean {
        for (unitInfo in info.units) {
            val channel = chlManager.getChannel(unitInfo, info.slotId()) ?: continue
            val param = createParam(info, unitInfo)
            val unit = withTimeoutOrNull(info.timeout) {
                if (unitInfo.bidding) {
                    val result = channel.bidAd(param)
                    if (result.success) result.getUnit() ?: channel.loadAd(param) else null
                } else {
                    channel.loadAd(param)
                }
            }
            if (unit != null && unit.isValid()) {
                Logger2.debug(TAG, "slot ${info.slotId()} loaded $unit")
                unitPool.add(unit)
                return true
            }
            if (unit != null && unit !is AdUnitError && unit !is AdUnitFailed) unit.destroy()
            Logger2.debug(TAG, "slot ${info.slotId()} no ad from ${unitInfo.channelType.value} ${unitInfo.unitId}: ${unit ?: "timeout"}")
        }
        return false
    }

    /**
     * An MREC slot is loaded as MREC, with the unit's own format (banner or native) as realAdType;
     * other slots load each unit in its own format (a splash slot may hold interstitial or native
     * units).
     */
    private fun createParam(info: AdSlotInfo, unit: AdUnitInfo): AdLoadParam {
        val isMrec = info.adType() == AdType.MREC
        val adType = if (isMrec) AdType.MREC else unit.adType
        val realAdType = if (unit.adType == AdType.MREC) AdType.BA else unit.adType
        val loadType = if (unit.bidding) AdLoader.Type.Bidding else AdLoader.Type.Waterfall
        return AdLoadParam(unit.channelType, adType, realAdType, loadType, unit.unitId, unit.ecpm, info.level(), info.slotId()).apply {
            adParams?.let { putAll(it) }
            put("Timeout", info.timeout)
        }
    }

    companion object {
        private const val TAG = "[Plutus]AdLoadManager"
    }
}
