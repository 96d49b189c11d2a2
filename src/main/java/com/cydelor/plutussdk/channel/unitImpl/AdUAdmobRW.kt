package com.cydelor.plutussdk.channel.unitImpl

import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.chlImpl.AdChlAdmob

/** AdMob's a rewarded ad, shown over the front activity. */
class AdUAdmobRW(context: AdContext, param: AdLoadParam, ad: AdChlAdmob.RewardedAdmobAd) :
    AdUnitAdapter<AdChlAdmob.RewardedAdmobAd>(context, param, ad)
