package com.cydelor.edit.aiphoto

import android.content.Context
import com.cydelor.common.utils.AppContextHolder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The free AI hug videos a user who is not VIP has left today: [DAILY_FREE_TIMES] a day, one
 * consumed for each video started after its reward ad.
 */
class FreeTimes {
    companion object {
        const val DAILY_FREE_TIMES = 3
        private const val PREFS = "ai_hug_free_times"
        private const val KEY_DAY = "day"
        private const val KEY_USED = "used"
    }

    private val prefs = AppContextHolder.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun today(): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

    private fun usedToday(): Int = if (prefs.getString(KEY_DAY, null) == today()) prefs.getInt(KEY_USED, 0) else 0

    fun remaining(): Int = (DAILY_FREE_TIMES - usedToday()).coerceAtLeast(0)

    fun consume() {
        prefs.edit().putString(KEY_DAY, today()).putInt(KEY_USED, usedToday() + 1).apply()
    }
}
