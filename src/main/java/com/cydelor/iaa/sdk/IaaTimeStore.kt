package com.cydelor.iaa.sdk

import com.cydelor.iaa.sdk.preference.PreferenceProvider
import com.cydelor.iaa.sdk.preference.PreferenceStore

/**
 * The time windows the IAA values are counted in (first day, first three days, first week),
 * as their end times in seconds, kept in the SDK's store.
 */
object IaaTimeStore {
    private const val ONE_DAY_END = "iaa_one_day_end"
    private const val THREE_DAY_END = "iaa_three_day_end"
    private const val ONE_WEEK_END = "iaa_one_week_end"
    private const val ONE_WEEK_END_UNMODIFIED = "iaa_one_week_end_unmodified"

    val store: PreferenceStore get() = PreferenceProvider.getPreference()

    @JvmStatic fun currentTime(): Long = System.currentTimeMillis() / 1000

    @JvmStatic fun getOneDayEnd() = store.getLong(ONE_DAY_END, 0)
    @JvmStatic fun setOneDayEnd(value: Long) = store.putLong(ONE_DAY_END, value)
    @JvmStatic fun getThreeDayEnd() = store.getLong(THREE_DAY_END, 0)
    @JvmStatic fun setThreeDayEnd(value: Long) = store.putLong(THREE_DAY_END, value)
    @JvmStatic fun getOneWeekEnd() = store.getLong(ONE_WEEK_END, 0)
    @JvmStatic fun setOneWeekEnd(value: Long) = store.putLong(ONE_WEEK_END, value)
    @JvmStatic fun getOneWeekEndUnModified() = store.getLong(ONE_WEEK_END_UNMODIFIED, 0)
    @JvmStatic fun setOneWeekEndUnModified(value: Long) = store.putLong(ONE_WEEK_END_UNMODIFIED, value)
}
