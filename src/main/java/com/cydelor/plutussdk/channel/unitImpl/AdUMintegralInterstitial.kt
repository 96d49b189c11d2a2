package com.cydelor.plutussdk.channel.unitImpl

import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.chlImpl.AdChlMintegral

/** Mintegral's interstitial: showAd (AdUMintegral) shows it from its bid over the front activity. */
class AdUMintegralInterstitial(context: AdContext, param: AdLoadParam, ad: AdChlMintegral.InterstitialAdUnit) :
    AdUMintegral<AdChlMintegral.InterstitialAdUnit>(context, param, ad)
