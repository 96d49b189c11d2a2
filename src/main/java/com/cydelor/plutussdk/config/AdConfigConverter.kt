/*
 * Converts old-format ad configuration into new slot, app-id and scene beans. convertSlotBeans
 * maps each old slot's type through SlotTypeParser.toAdType, drops slots whose mapped type is
 * empty, and passes the rest to convertSlotBean with one app-id list that every slot appends to.
 * convertSlotBean checks a fixed series of nullable channel fields, skips any without a
 * platformAppId, and files the rest as bidding or as other (waterfall and dynamic) entries.
 * Waterfall ecpm lists go through convertEcpmBeans, and convertSceneBeans copies scene fields one
 * to one.
 */
package com.cydelor.plutussdk.config

import android.text.TextUtils
import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.common.AdChannelType
import com.cydelor.plutussdk.common.AdType
import slottype.SlotTypeParser

/**
 * 转换广告位配置
 */
fun convertSlotBeans(oldBeans: List<AdSlotBeanOld>): Pair<List<AdSlotBean>, List<AdAppIdBean>> {
    // Converted slots keep the input order, minus any slot skipped below.
    val newAdSlotList = ArrayList<AdSlotBean>()
    // One list is shared by every convertSlotBean call in this loop, so app ids from all slots end
    // up together, each appended only when contains finds no equal entry already present.
    val appIdList = ArrayList<AdAppIdBean>()
    for (it in oldBeans) {
        // A null type becomes an empty string so the parser always gets a non-null value.
        val adType = it.type ?: ""
        val adTypeStr = SlotTypeParser.toAdType(adType)
        // An empty result means the old type has no mapping; such a slot is dropped before
        // convertSlotBean runs, so it adds neither a slot nor any app ids.
        if (TextUtils.isEmpty(adTypeStr)) {
            continue
        }
        // The mapped type, not the raw old type, is what the new slot and its ecpm entries carry.
        val slotBean = convertSlotBean(adTypeStr, it, appIdList)
        Logger2.d("[LoadConfig]", slotBean.toString())
        newAdSlotList.add(slotBean)

    }
    // First holds the converted slots, second the collected app ids in first-seen order.
    return newAdSlotList to appIdList
}

/**
 * 转换单个广告位配置
 */
fun convertSlotBean(adType:String,oldBean: AdSlotBeanOld,appIdList:MutableList<AdAppIdBean>): AdSlotBean {
    // 渠道广告ID列表
    val bidEcpmInfoList = mutableListOf<AdChannelBean>()
    // Bidding sources go into bidEcpmInfoList; waterfall and dynamic channels go here. The two
    // lists become separate fields of the returned AdSlotBean.
    val otherEcpmInfoList = mutableListOf<AdChannelBean>()
    // For MREC slots some bidding entries are re-tagged: native bidding sources get AdType.NA and
    // Pangle or Topon banner bidding gets AdType.BA; on any other slot type they keep adType.
    val isMrec = TextUtils.equals(adType,AdType.MREC.value)
    // Bid + Native
    oldBean.bidChannelHelium?.let {
        // A channel without platformAppId is ignored entirely: no app-id entry and no ecpm entry.
        if (null == it.platformAppId){
            return@let
        }
        val channelType = AdChannelType.Helium.value
        // The third argument is a fixed label per source, so bidding and waterfall use of one
        // network differ, e.g. "heliumBidding" here versus "helium" below; the slot id makes
        // entries slot-specific.
        val appIdBean = AdAppIdBean(channelType, it.platformAppId,"heliumBidding",oldBean.id)
        // Checked before adding so repeated configurations do not add equal entries twice.
        if (!appIdList.contains(appIdBean)){
            appIdList.add(appIdBean)
        }
        // 合并竞价广告
        val bidEcpmInfoBean = AdChannelBean(channelType, mutableListOf(
            AdEcpmBean(it.adUnitId,it.ecpm,0,adType))
        )
        // A bidding source yields exactly one AdEcpmBean built from its own adUnitId and ecpm,
        // with the third value fixed at 0, and gets its own AdChannelBean even when its channel
        // type repeats.
        bidEcpmInfoList.add(bidEcpmInfoBean)
    }
    // Plain Mintegral bidding keeps adType even on an MREC slot; only its native variant below is
    // re-tagged.
    oldBean.bidChannelMintegral?.let {
        if (null == it.platformAppId){
            return@let
        }
        val channelType = AdChannelType.Mintegral.value
        val appIdBean = AdAppIdBean(channelType, it.platformAppId,"mintegralBidding",oldBean.id)
        if (!appIdList.contains(appIdBean)){
            appIdList.add(appIdBean)
        }
        // 合并竞价广告
        val bidEcpmInfoBean = AdChannelBean(channelType, mutableListOf(
            AdEcpmBean(it.adUnitId,it.ecpm,0,adType))
        )
        bidEcpmInfoList.add(bidEcpmInfoBean)
    }
    oldBean.bidChannelMintegralNa?.let {
        if (null == it.platformAppId){
            return@let
        }
        val channelType = AdChannelType.Mintegral.value
        val appIdBean = AdAppIdBean(channelType, it.platformAppId,"mintegralBiddingNative",oldBean.id)
        if (!appIdList.contains(appIdBean)){
            appIdList.add(appIdBean)
        }
        // 合并竞价广告
        val nativeAdType = if (isMrec) AdType.NA.value else adType
        val bidEcpmInfoBean = AdChannelBean(channelType, mutableListOf(
            AdEcpmBean(it.adUnitId,it.ecpm,0,nativeAdType))
        )
        bidEcpmInfoList.add(bidEcpmInfoBean)
    }
    oldBean.bidChannelPangle?.let { bidPangleBean->
        if (null == bidPangleBean.platformAppId){
            return@let
        }
        val channelType = AdChannelType.Pangle.value
        val appIdBean = AdAppIdBean(channelType, bidPangleBean.platformAppId,"pangleBidding",oldBean.id)
        if (!appIdList.contains(appIdBean)){
            appIdList.add(appIdBean)
        }
        // 合并竞价广告
        val nativeAdType = if (isMrec) AdType.BA.value else adType
        val bidEcpmInfoBean = AdChannelBean(channelType, mutableListOf(
            AdEcpmBean(bidPangleBean.adUnitId,bidPangleBean.ecpm,0,nativeAdType))
        )
        bidEcpmInfoList.add(bidEcpmInfoBean)
    }
    oldBean.bidChannelPangleNa?.let {
        if (null == it.platformAppId){
            return@let
        }
        val channelType = AdChannelType.Pangle.value
        val appIdBean = AdAppIdBean(channelType, it.platformAppId,"pangleBiddingNative",oldBean.id)
        if (!appIdList.contains(appIdBean)){
            appIdList.add(appIdBean)
        }
        // 合并竞价广告
        val nativeAdType = if (isMrec) AdType.NA.value else adType
        val bidEcpmInfoBean = AdChannelBean(channelType, mutableListOf(
            AdEcpmBean(it.adUnitId,it.ecpm,0,nativeAdType))
        )
        bidEcpmInfoList.add(bidEcpmInfoBean)
    }
    // A second Pangle bidding source, handled like the first but under its own label, so one slot
    // can hold two Pangle bidding entries.
    oldBean.bidChannelPangle2?.let {
        if (null == it.platformAppId){
            return@let
        }
        val channelType = AdChannelType.Pangle.value
        val appIdBean = AdAppIdBean(channelType, it.platformAppId,"pangleBidding2",oldBean.id)
        if (!appIdList.contains(appIdBean)){
            appIdList.add(appIdBean)
        }
        // 合并竞价广告
        val nativeAdType = if (isMrec) AdType.BA.value else adType
        val bidEcpmInfoBean = AdChannelBean(channelType, mutableListOf(
            AdEcpmBean(it.adUnitId,it.ecpm,0,nativeAdType))
        )
        bidEcpmInfoList.add(bidEcpmInfoBean)
    }
    oldBean.bidChannelPangleNa2?.let {
        if (null == it.platformAppId){
            return@let
        }
        val channelType = AdChannelType.Pangle.value
        val appIdBean = AdAppIdBean(channelType, it.platformAppId,"pangleBiddingNative2",oldBean.id)
        if (!appIdList.contains(appIdBean)){
            appIdList.add(appIdBean)
        }
        // 合并竞价广告
        val nativeAdType = if (isMrec) AdType.NA.value else adType
        val bidEcpmInfoBean = AdChannelBean(channelType, mutableListOf(
            AdEcpmBean(it.adUnitId,it.ecpm,0,nativeAdType))
        )
        bidEcpmInfoList.add(bidEcpmInfoBean)
    }

    // 瀑布流广告
    oldBean.channelHelium?.let { channel ->
        if (null == channel.platformAppId){
            return@let
        }
        // Waterfall channels from here on keep every entry of their ecpmInfoList, all inside a
        // single AdChannelBean per channel.
        val channelType = AdChannelType.Helium.value
        val appIdBean = AdAppIdBean(channelType, channel.platformAppId,"helium",oldBean.id)
        if (!appIdList.contains(appIdBean)){
            appIdList.add(appIdBean)
        }
        // Entries whose extra type is set keep that type; the rest fall back to this slot's
        // adType.
        val ecpmBeans = convertEcpmBeans(channelType, adType, channel.ecpmInfoList)
        otherEcpmInfoList.add(AdChannelBean(channelType, ecpmBeans))
    }
    oldBean.channelApplovin?.let { channel ->
        if (null == channel.platformAppId){
            return@let
        }
        val channelType = AdChannelType.AppLovin.value
        val appIdBean = AdAppIdBean(channelType, channel.platformAppId,"applovin",oldBean.id)
        if (!appIdList.contains(appIdBean)){
            appIdList.add(appIdBean)
        }
        val ecpmBeans = convertEcpmBeans(channelType, adType, channel.ecpmInfoList)
        otherEcpmInfoList.add(AdChannelBean(channelType, ecpmBeans))
    }

    oldBean.channelIronSource?.let { channel ->
        if (null == channel.platformAppId){
            return@let
        }
        val channelType = AdChannelType.IronSource.value
        val appIdBean = AdAppIdBean(channelType, channel.platformAppId,"ironSource",oldBean.id)
        if (!appIdList.contains(appIdBean)){
            appIdList.add(appIdBean)
        }
        val ecpmBeans = convertEcpmBeans(channelType, adType, channel.ecpmInfoList)
        otherEcpmInfoList.add(AdChannelBean(channelType, ecpmBeans))
    }
    oldBean.channelPangle?.let { channel ->
        if (null == channel.platformAppId){
            return@let
        }
        val channelType = AdChannelType.Pangle.value
        val appIdBean = AdAppIdBean(channelType, channel.platformAppId,"pangle",oldBean.id)
        if (!appIdList.contains(appIdBean)){
            appIdList.add(appIdBean)
        }
        val ecpmBeans = convertEcpmBeans(channelType, adType, channel.ecpmInfoList)
        otherEcpmInfoList.add(AdChannelBean(channelType, ecpmBeans))
    }
    // Unity still needs a platformAppId to be present, but unlike the other channels here it adds
    // no app-id entry, only ecpm entries.
    oldBean.channelUnity?.let { channel ->
        if (null == channel.platformAppId){
            return@let
        }
        val channelType = AdChannelType.Unity.value
        val ecpmBeans = convertEcpmBeans(channelType, adType, channel.ecpmInfoList)
        otherEcpmInfoList.add(AdChannelBean(channelType, ecpmBeans))
    }
    oldBean.channelVungle?.let { channel ->
        if (null == channel.platformAppId){
            return@let
        }
        val channelType = AdChannelType.Vungle.value
        val appIdBean = AdAppIdBean(channelType, channel.platformAppId,"vungle",oldBean.id)
        if (!appIdList.contains(appIdBean)){
            appIdList.add(appIdBean)
        }
        val ecpmBeans = convertEcpmBeans(channelType, adType, channel.ecpmInfoList)
        otherEcpmInfoList.add(AdChannelBean(channelType, ecpmBeans))
    }
    oldBean.channelChartboost?.let { channel ->
        if (null == channel.platformAppId){
            return@let
        }
        val channelType = AdChannelType.Chartboost.value
        val appIdBean = AdAppIdBean(channelType, channel.platformAppId,"chartboost",oldBean.id)
        if (!appIdList.contains(appIdBean)){
            appIdList.add(appIdBean)
        }
        val ecpmBeans = convertEcpmBeans(channelType, adType, channel.ecpmInfoList)
        otherEcpmInfoList.add(AdChannelBean(channelType, ecpmBeans))
    }
    oldBean.channelPubNative?.let { channel ->
        if (null == channel.platformAppId){
            return@let
        }
        val channelType = AdChannelType.PubNative.value
        val appIdBean = AdAppIdBean(channelType, channel.platformAppId,"pubNative",oldBean.id)
        if (!appIdList.contains(appIdBean)){
            appIdList.add(appIdBean)
        }
        val ecpmBeans = convertEcpmBeans(channelType, adType, channel.ecpmInfoList)
        otherEcpmInfoList.add(AdChannelBean(channelType, ecpmBeans))
    }
    oldBean.channelSmaato?.let { channel ->
        if (null == channel.platformAppId){
            return@let
        }
        val channelType = AdChannelType.Smaato.value
        val appIdBean = AdAppIdBean(channelType, channel.platformAppId,"smaato",oldBean.id)
        if (!appIdList.contains(appIdBean)){
            appIdList.add(appIdBean)
        }
        val ecpmBeans = convertEcpmBeans(channelType, adType, channel.ecpmInfoList)
        otherEcpmInfoList.add(AdChannelBean(channelType, ecpmBeans))
    }
    oldBean.channelFacebook?.let { channel ->
        if (null == channel.platformAppId){
            return@let
        }
        val channelType = AdChannelType.Audience.value
        val appIdBean = AdAppIdBean(channelType, channel.platformAppId,"facebook",oldBean.id)
        if (!appIdList.contains(appIdBean)){
            appIdList.add(appIdBean)
        }
        val ecpmBeans = convertEcpmBeans(channelType, adType, channel.ecpmInfoList)
        otherEcpmInfoList.add(AdChannelBean(channelType, ecpmBeans))
    }
    oldBean.channelTradplus?.let { channel ->
        if (null == channel.platformAppId){
            return@let
        }
        val channelType = AdChannelType.Tradplus.value
        val appIdBean = AdAppIdBean(channelType, channel.platformAppId,"tradplus",oldBean.id)
        if (!appIdList.contains(appIdBean)){
            appIdList.add(appIdBean)
        }
        val ecpmBeans = convertEcpmBeans(channelType, adType, channel.ecpmInfoList)
        otherEcpmInfoList.add(AdChannelBean(channelType, ecpmBeans))
    }
    oldBean.channelMax?.let { channel ->
        if (null == channel.platformAppId){
            return@let
        }
        val channelType = AdChannelType.Max.value
        val appIdBean = AdAppIdBean(channelType, channel.platformAppId,"maxAmazon",oldBean.id)
        if (!appIdList.contains(appIdBean)){
            appIdList.add(appIdBean)
        }
        val ecpmBeans = convertEcpmBeans(channelType, adType, channel.ecpmInfoList)
        otherEcpmInfoList.add(AdChannelBean(channelType, ecpmBeans))
    }
    oldBean.channelToponWaterfall?.let { channel ->
        if (null == channel.platformAppId){
            return@let
        }
        val channelType = AdChannelType.Topon.value
        val appIdBean = AdAppIdBean(channelType, channel.platformAppId,"toponWaterfall",oldBean.id)
        if (!appIdList.contains(appIdBean)){
            appIdList.add(appIdBean)
        }
        val ecpmBeans = convertEcpmBeans(channelType, adType, channel.ecpmInfoList)
        otherEcpmInfoList.add(AdChannelBean(channelType, ecpmBeans))
    }
    // Although listed among waterfall fields, Topon bidding goes to bidEcpmInfoList and uses the
    // channel's single adUnitId and ecpm, not its ecpmInfoList.
    oldBean.channelToponBidding?.let { channel ->
        if (null == channel.platformAppId){
            return@let
        }
        val channelType = AdChannelType.Topon.value
        val appIdBean = AdAppIdBean(channelType, channel.platformAppId,"toponBidding",oldBean.id)
        if (!appIdList.contains(appIdBean)){
            appIdList.add(appIdBean)
        }
        // 合并竞价广告
        val nativeAdType = if (isMrec) AdType.BA.value else adType
        val bidChannelBean = AdChannelBean(channelType, mutableListOf(
            AdEcpmBean(channel.adUnitId,channel.ecpm,0,nativeAdType))
        )
        bidEcpmInfoList.add(bidChannelBean)
    }
    oldBean.channelToponBiddingNa?.let { channel ->
        if (null == channel.platformAppId){
            return@let
        }
        val channelType = AdChannelType.Topon.value
        val appIdBean = AdAppIdBean(channelType, channel.platformAppId,"toponBiddingNative",oldBean.id)
        if (!appIdList.contains(appIdBean)){
            appIdList.add(appIdBean)
        }
        // 合并竞价广告
        val nativeAdType = AdType.NA.value
        val bidChannelBean = AdChannelBean(channelType, mutableListOf(
            AdEcpmBean(channel.adUnitId,channel.ecpm,0,nativeAdType))
        )
        bidEcpmInfoList.add(bidChannelBean)
    }
    oldBean.channelToponBiddingIs?.let { channel ->
        if (null == channel.platformAppId){
            return@let
        }
        val channelType = AdChannelType.Topon.value
        val appIdBean = AdAppIdBean(channelType, channel.platformAppId,"toponBiddingInt",oldBean.id)
        if (!appIdList.contains(appIdBean)){
            appIdList.add(appIdBean)
        }
        // 合并竞价广告
        val nativeAdType = AdType.IS.value
        val bidChannelBean = AdChannelBean(channelType, mutableListOf(
            AdEcpmBean(channel.adUnitId,channel.ecpm,0,nativeAdType))
        )
        bidEcpmInfoList.add(bidChannelBean)
    }
    oldBean.channelDigitalturbine?.let { channel ->
        if (null == channel.platformAppId){
            return@let
        }
        val channelType = AdChannelType.Digitalturbine.value
        val appIdBean = AdAppIdBean(channelType, channel.platformAppId,"digitalTurbine",oldBean.id)
        if (!appIdList.contains(appIdBean)){
            appIdList.add(appIdBean)
        }
        val ecpmBeans = convertEcpmBeans(channelType, adType, channel.ecpmInfoList)
        otherEcpmInfoList.add(AdChannelBean(channelType, ecpmBeans))
    }

    // 动态
    oldBean.channelAdmobDynamic?.let { channel ->
        if (null == channel.platformAppId){
            return@let
        }
        // Dynamic AdMob and AdManager fields are handled like waterfall channels. Three fields
        // share AdChannelType.Admob and three share AdManager, so otherEcpmInfoList can hold
        // several entries with one channel type.
        val channelType = AdChannelType.Admob.value
        val appIdBean = AdAppIdBean(channelType, channel.platformAppId,"admobDynamic",oldBean.id)
        if (!appIdList.contains(appIdBean)){
            appIdList.add(appIdBean)
        }
        val ecpmBeans = convertEcpmBeans(channelType, adType, channel.ecpmInfoList)
        otherEcpmInfoList.add(AdChannelBean(channelType, ecpmBeans))
    }
    oldBean.channelAdmobDynamicInt?.let { channel ->
        if (null == channel.platformAppId){
            return@let
        }
        val channelType = AdChannelType.Admob.value
        val appIdBean = AdAppIdBean(channelType, channel.platformAppId,"admobDynamicInt",oldBean.id)
        if (!appIdList.contains(appIdBean)){
            appIdList.add(appIdBean)
        }
        val ecpmBeans = convertEcpmBeans(channelType, adType, channel.ecpmInfoList)
        otherEcpmInfoList.add(AdChannelBean(channelType, ecpmBeans))
    }
    oldBean.channelAdmobDynamicNative?.let { channel ->
        if (null == channel.platformAppId){
            return@let
        }
        val channelType = AdChannelType.Admob.value
        val appIdBean = AdAppIdBean(channelType, channel.platformAppId,"admobDynamicNative",oldBean.id)
        if (!appIdList.contains(appIdBean)){
            appIdList.add(appIdBean)
        }
        val ecpmBeans = convertEcpmBeans(channelType, adType, channel.ecpmInfoList)
        otherEcpmInfoList.add(AdChannelBean(channelType, ecpmBeans))
    }
    oldBean.channelAdManager2?.let { channel ->
        if (null == channel.platformAppId){
            return@let
        }
        val channelType = AdChannelType.AdManager.value
        val appIdBean = AdAppIdBean(channelType, channel.platformAppId,"admanager2",oldBean.id)
        if (!appIdList.contains(appIdBean)){
            appIdList.add(appIdBean)
        }
        val ecpmBeans = convertEcpmBeans(channelType, adType, channel.ecpmInfoList)
        otherEcpmInfoList.add(AdChannelBean(channelType, ecpmBeans))
    }
    oldBean.channelAdManager2Native?.let { channel ->
        if (null == channel.platformAppId){
            return@let
        }
        val channelType = AdChannelType.AdManager.value
        val appIdBean = AdAppIdBean(channelType, channel.platformAppId,"admanager2Native",oldBean.id)
        if (!appIdList.contains(appIdBean)){
            appIdList.add(appIdBean)
        }
        val ecpmBeans = convertEcpmBeans(channelType, adType, channel.ecpmInfoList)
        otherEcpmInfoList.add(AdChannelBean(channelType, ecpmBeans))
    }
    oldBean.channelAdManager2Int?.let { channel ->
        if (null == channel.platformAppId){
            return@let
        }
        val channelType = AdChannelType.AdManager.value
        val appIdBean = AdAppIdBean(channelType, channel.platformAppId,"admanager2Int",oldBean.id)
        if (!appIdList.contains(appIdBean)){
            appIdList.add(appIdBean)
        }
        val ecpmBeans = convertEcpmBeans(channelType, adType, channel.ecpmInfoList)
        otherEcpmInfoList.add(AdChannelBean(channelType, ecpmBeans))
    }
    // Nullable text fields default to empty strings; the other old fields pass through unchanged,
    // and adType is the mapped type.
    return AdSlotBean(
        oldBean.id,
        oldBean.adSlotName ?: "",
        adType,
        oldBean.groupType,
        oldBean.appName ?: "",
        oldBean.inventory,
        oldBean.maxConcurrent,
        oldBean.timeOut,
        oldBean.retryTime,
        oldBean.retryCount,
        oldBean.displayInterval,
        oldBean.displayLimit ?: "",
        bidEcpmInfoList,
        otherEcpmInfoList
    )
}

/**
 * 转换广告场景配置
 */
fun convertSceneBeans(oldBeans: List<AdSceneBeanOld>): List<AdSceneBean> {
    // Unlike slots, no scene is filtered out, so output size equals input size and order is kept.
    return oldBeans.map {
        val bean = convertSceneBean(it)
        Logger2.d("[LoadConfig]", bean.toString())
        bean
    }
}
/**
 * 转换广告场景配置
 */
fun convertSceneBean(oldBean: AdSceneBeanOld): AdSceneBean {
    return AdSceneBean(oldBean.sceneId, oldBean.adSlotId, oldBean.status)
}

/**
 * 转换广告价格配置列表
 * @param channelName 渠道名称
 */
fun convertEcpmBeans(channelName:String,adType:String,oldEcpmBeans: List<AdEcpmBeanOld>): List<AdEcpmBean> {
    // Example: with slot adType MREC, an entry whose extra type is NA becomes NA, while an entry
    // with null extra, null type or empty type becomes MREC.
    return oldEcpmBeans.map {
        val newAdType = it.extra?.type ?: ""
        val compatAdType = if (TextUtils.isEmpty(newAdType)) {
            adType
        }else{
            newAdType
        }
        // The log prints the raw extra type, which shows as null when extra or its type is
        // missing.
        Logger2.d(
            "compatSlotBean",
            "channel $channelName adType: $adType, ecpm adType: ${it.extra?.type}, compat adType:$compatAdType"
        )
        // Unlike bidding entries, which fix this value at 0, waterfall entries carry the old
        // entry's ifConcurrency.
        AdEcpmBean(
            it.adUnitId,
            it.ecpm,
            it.ifConcurrency,
            compatAdType
        )
    }
}
