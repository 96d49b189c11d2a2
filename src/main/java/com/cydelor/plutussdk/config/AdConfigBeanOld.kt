package com.cydelor.plutussdk.config

import androidx.annotation.Keep

/** The ad config document as the server (and the app's asset copy) writes it. */
@Keep
data class AdConfigBeanOld(
    val adSlotList: List<AdSlotBeanOld>?,
    val adSceneList: List<AdSceneBeanOld>?,
    val displayConfig: AdDisplayConfig?,
    val revenueEventEnabled: Boolean?,
    val ruleType: Int?,
)
