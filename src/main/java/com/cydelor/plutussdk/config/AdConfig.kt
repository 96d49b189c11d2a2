package com.cydelor.plutussdk.config

import com.cydelor.plutussdk.channel.AdParams

/**
 * The ad config in force: slots, scenes and the app ids of their networks (converted from the
 * server's beans), the shared display interval, and the SDK switches. sceneParams holds the
 * show/load parameters the program sets for a scene id.
 */
class AdConfig(
    val slots: List<AdSlotBean> = emptyList(),
    val scenes: List<AdSceneBean> = emptyList(),
    val appIds: List<AdAppIdBean> = emptyList(),
    val displayConfig: AdDisplayConfig = AdDisplayConfig(ArrayList(), 0),
    val revenueEventEnabled: Boolean = true,
    val ruleType: Int = 0,
    val debugEnabled: Boolean = false,
    val isGaidEnabled: Boolean = false,
) {
    val sceneParams = HashMap<String, AdParams>()
    fun sceneParams(): Map<String, AdParams> = sceneParams
    fun isRevenueEventEnabled() = revenueEventEnabled
    fun ruleType() = ruleType
    val isDebug: Boolean get() = debugEnabled
}
