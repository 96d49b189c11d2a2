package com.cydelor.plutussdk.channel.unitImpl

import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.chlImpl.AdChlDigitalturbine

/** Digital Turbine's interstitial, shown over the front activity. */
class AdUnitInterstitial(context: AdContext, param: AdLoadParam, ad: AdChlDigitalturbine.InterstitialUnit) :
    AdUDigitalturbine<AdChlDigitalturbine.InterstitialUnit>(context, param, ad)
