package com.cydelor.plutussdk.channel.unitImpl

import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.chlImpl.AdChlAdmob

/** AdMob's an interstitial, shown over the front activity. */
class AdUAdmobIS(context: AdContext, param: AdLoadParam, ad: AdChlAdmob.InterstitialAdmobAd) :
    AdUnitAdapter<AdChlAdmob.InterstitialAdmobAd>(context, param, ad)
