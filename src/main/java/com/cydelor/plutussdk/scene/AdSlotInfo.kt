package com.cydelor.plutussdk.scene

import com.cydelor.plutussdk.common.AdChannelType
import com.cydelor.plutussdk.common.AdType
import com.cydelor.plutussdk.config.AdAppIdBean
import com.cydelor.plutussdk.config.AdSlotBean

/**
 * A slot of the ad config as AdSlot and AdLoadManager use it: its format, cache size, timing and
 * the units to request, best price first (bidding units before waterfall units of equal price).
 */
class AdSlotInfo(private val bean: AdSlotBean, appIds: List<AdAppIdBean>, val scenes: List<String>) {
    val units: List<AdUnitInfo> = run {
        fun convert(list: List<com.cydelor.plutussdk.config.AdChannelBean>, bidding: Boolean) = list.flatMap { chl ->
            val type = AdChannelType.from(chl.channelType)
            val appId = appIds.firstOrNull { it.channelType == chl.channelType && it.slotId == bean.id }?.platformAppId ?: ""
            chl.ecpmInfoList.map {
                val unitType = AdType.values().firstOrNull { t -> t.value == it.adType } ?: adType()
                AdUnitInfo(type, appId, it.adUnitId, it.value, unitType, bidding)
            }
        }
        (convert(bean.bidEcpmInfoList, true) + convert(bean.otherEcpmInfoList, false))
            .filter { it.channelType != AdChannelType.None && it.unitId.isNotEmpty() }
            .sortedWith(compareByDescending<AdUnitInfo> { it.ecpm }.thenBy { !it.bidding })
    }
    val maxRetry: Int = bean.retryCount
    val retryInterval: Int = bean.retryTime
    val weight: Int = bean.maxConcurrent
    val flags: Int = bean.groupType
    val platforms: List<AdChannelType> = units.map { it.channelType }.distinct()
    /** How long one unit request may take, in ms. */
    val timeout: Long = if (bean.timeOut > 0) bean.timeOut * 1000L else 15_000L

    fun slotId() = bean.id
    fun adType(): AdType = AdType.values().firstOrNull { it.value == bean.adType } ?: AdType.NONE
    fun cacheSize() = bean.inventory.coerceAtLeast(1)
    fun displayInterval() = bean.displayInterval
    fun group() = bean.groupType
    fun level() = 1

    override fun toString() = "AdSlotInfo(slot=${bean.id}, type=${bean.adType}, units=$units)"
}

/** One unit a slot can request: its network, the network's app id, the unit id and price. */
data class AdUnitInfo(
    val channelType: AdChannelType,
    val appId: String,
    val unitId: String,
    val ecpm: Double,
    val adType: AdType,
    val bidding: Boolean,
)
