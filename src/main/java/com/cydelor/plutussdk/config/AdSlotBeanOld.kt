package com.cydelor.plutussdk.config

import androidx.annotation.Keep

/**
 * An ad slot as the ad config server writes it: one block per network and way of buying
 * (bidding, waterfall, dynamic). convertSlotBean turns it into an AdSlotBean.
 */
@Keep
data class AdSlotBeanOld(
    val id: Int,
    val adSlotName: String?,
    val type: String?,
    val groupType: Int,
    val appName: String?,
    val inventory: Int,
    val maxConcurrent: Int,
    val timeOut: Int,
    val retryTime: Int,
    val retryCount: Int,
    val displayInterval: Int,
    val displayLimit: String?,
    val bidChannelHelium: AdBidChannelBeanOld?,
    val bidChannelMintegral: AdBidChannelBeanOld?,
    val bidChannelMintegralNa: AdBidChannelBeanOld?,
    val bidChannelPangle: AdBidChannelBeanOld?,
    val bidChannelPangleNa: AdBidChannelBeanOld?,
    val bidChannelPangle2: AdBidChannelBeanOld?,
    val bidChannelPangleNa2: AdBidChannelBeanOld?,
    val channelHelium: AdChannelBeanOld?,
    val channelApplovin: AdChannelBeanOld?,
    val channelIronSource: AdChannelBeanOld?,
    val channelPangle: AdChannelBeanOld?,
    val channelUnity: AdChannelBeanOld?,
    val channelVungle: AdChannelBeanOld?,
    val channelChartboost: AdChannelBeanOld?,
    val channelPubNative: AdChannelBeanOld?,
    val channelSmaato: AdChannelBeanOld?,
    val channelFacebook: AdChannelBeanOld?,
    val channelTradplus: AdChannelBeanOld?,
    val channelMax: AdChannelBeanOld?,
    val channelToponWaterfall: AdChannelBeanOld?,
    val channelToponBidding: AdBidChannelBeanOld?,
    val channelToponBiddingNa: AdBidChannelBeanOld?,
    val channelToponBiddingIs: AdBidChannelBeanOld?,
    val channelDigitalturbine: AdChannelBeanOld?,
    val channelAdmobDynamic: AdChannelBeanOld?,
    val channelAdmobDynamicInt: AdChannelBeanOld?,
    val channelAdmobDynamicNative: AdChannelBeanOld?,
    val channelAdManager2: AdChannelBeanOld?,
    val channelAdManager2Native: AdChannelBeanOld?,
    val channelAdManager2Int: AdChannelBeanOld?,
)

/** A bidding block of the server config: one unit whose price comes from the bid. */
@Keep
data class AdBidChannelBeanOld(val platformAppId: String?, val adUnitId: String, val ecpm: Double)

/** A waterfall block of the server config: the network's units with their prices. */
@Keep
data class AdChannelBeanOld(val platformAppId: String?, val ecpmInfoList: List<AdEcpmBeanOld>)
