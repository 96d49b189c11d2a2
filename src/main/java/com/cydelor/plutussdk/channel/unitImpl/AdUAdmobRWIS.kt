package com.cydelor.plutussdk.channel.unitImpl

import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.chlImpl.AdChlAdmob

/** AdMob's a rewarded interstitial, shown over the front activity. */
class AdUAdmobRWIS(context: AdContext, param: AdLoadParam, ad: AdChlAdmob.RewardedInterstitialAdmobAd) :
    AdUnitAdapter<AdChlAdmob.RewardedInterstitialAdmobAd>(context, param, ad)
