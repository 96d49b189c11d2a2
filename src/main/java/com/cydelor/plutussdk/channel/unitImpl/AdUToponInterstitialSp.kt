package com.cydelor.plutussdk.channel.unitImpl

import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.chlImpl.AdChlTopon

/** TopOn's interstitial filling a splash slot. */
class AdUToponInterstitialSp(context: AdContext, param: AdLoadParam, ad: AdChlTopon.InterstitialAd) :
    AdUToponFullScreen<AdChlTopon.InterstitialAd>(context, param, ad)
