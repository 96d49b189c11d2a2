package com.cydelor.plutussdk.manager

import com.cydelor.plutussdk.common.AdType

/**
 * What the SDK remembers across runs about shown ads: when each ad type and each slot last showed
 * an ad (for the display intervals), and the impression revenue summed until it is reported.
 */
class AdRecord(private val sp: AdSpManager) {
    fun getSumRevenue(): Float = sp.getAdImpression()
    fun setSumRevenue(value: Float) = sp.setAdImpression(value)

    fun saveTypeShowTime(adType: AdType, time: Long) = sp.setGlobalLastShowTime(adType, time)
    fun saveSlotShowTime(adType: AdType, slotId: Int, time: Long) = sp.setLastShowTime(adType, slotId, time)
    fun getSlotShowTime(adType: AdType, slotId: Int, defValue: Long): Long = sp.getLastShowTime(adType, slotId, defValue)
    fun getLong(key: String, defValue: Long): Long = sp.getLong(key, defValue)
}
