package com.cydelor.plutussdk.channel.unitImpl

import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.chlImpl.AdChlTopon

/** TopOn's rewarded video. */
class AdUToponRewarded(context: AdContext, param: AdLoadParam, ad: AdChlTopon.RewardVideoAd) :
    AdUToponFullScreen<AdChlTopon.RewardVideoAd>(context, param, ad)
