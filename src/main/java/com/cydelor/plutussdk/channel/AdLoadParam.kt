package com.cydelor.plutussdk.channel

import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.common.AdChannelType
import com.cydelor.plutussdk.common.AdType
import com.cydelor.plutussdk.loader.AdLoader

class AdLoadParam(
    val channelType: AdChannelType,
    @get:JvmName("adTypeValue") val adType: AdType,
    @get:JvmName("realAdTypeValue") val realAdType: AdType,
    val loadType: AdLoader.Type,
    @get:JvmName("unitIdValue") val unitId: String,
    var ecpm: Double,
    val level: Int = 1,
    val slotId: Int = 0
) : AdParams() {
    /**
     * Reads the stored floor price. It falls back to the current ecpm until setFloorPrice stores a
     * value, so it follows later ecpm changes until then.
     */
    val floorPrice: Double
        get() = getOrDefault("FloorPrice", ecpm)

    fun getAdType() = adType
    fun getRealAdType() = realAdType
    fun getUnitId() = unitId

    /** How long a network may take to answer a request, in ms (set per slot by AdLoadManager). */
    val timeout: Long
        get() = getOrDefault("Timeout", 15_000L)

    // level and slotId are not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AdLoadParam

        if (channelType != other.channelType) return false
        if (adType != other.adType) return false
        if (realAdType != other.realAdType) return false
        if (loadType != other.loadType) return false
        if (unitId != other.unitId) return false
        return ecpm == other.ecpm
    }

    override fun hashCode(): Int {
        var result = channelType.hashCode()
        result = 31 * result + adType.hashCode()
        result = 31 * result + realAdType.hashCode()
        result = 31 * result + loadType.hashCode()
        result = 31 * result + unitId.hashCode()
        result = 31 * result + ecpm.hashCode()
        return result
    }

    override fun toString(): String {
        return "AdLoadParam(slotId=$slotId, chlType=${channelType.value}, adType=${adType.value}, realAdType=${realAdType.value}, loadType=${loadType.value}, unitId='$unitId', ecpm=$ecpm, floorPrice=$floorPrice, level=$level)"
    }

    /**
     * Overrides the ecpm fallback in floorPrice. Returns this so calls can be chained.
     */
    fun setFloorPrice(value: Double): AdLoadParam {
        put("FloorPrice", value)
        return this
    }

    /**
     * Gets the bidding receipt price for ad monetization.
     *
     * Adds 10% of the given price as a margin, but at least 0.01.
     *
     * @return The given price with the margin applied
     */
    fun withBidMargin(price: Double): Double {
        var bidReceiptPrice = price
        // The margin is 10% with a 0.01 minimum. For example, 2.0 becomes 2.2, while 0.05 becomes
        // 0.06 because its 0.005 margin is raised to 0.01, and 0 becomes 0.01.
        bidReceiptPrice += (bidReceiptPrice * 0.1).coerceAtLeast(0.01)
        Logger2.log(TAG, "getBidReceiptPrice =$bidReceiptPrice")
        return bidReceiptPrice
    }

    companion object {
        private const val TAG = "AdLoadParam"
        /**
         * This is one shared instance, so values put into its parameter map are seen by every
         * holder of empty.
         */
        val empty = AdLoadParam(AdChannelType.None, AdType.NONE, AdType.NONE, AdLoader.Type.None, "", 0.0)
    }
}
