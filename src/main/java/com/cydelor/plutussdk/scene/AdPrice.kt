package com.cydelor.plutussdk.scene

/**
 * The price a scene's best loaded ad would earn now (ecpm), with the network and unit it comes
 * from: what ads.AdManager.getBidPrices answers for comparing scenes.
 */
data class AdPrice(private val sceneId: String, private val price: Double, private val adSource: String, private val placeId: String) {
    fun sceneId() = sceneId
    fun price() = price
    fun adSource() = adSource
    fun placeId() = placeId
}
