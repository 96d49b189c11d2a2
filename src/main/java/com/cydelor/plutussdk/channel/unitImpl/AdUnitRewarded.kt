package com.cydelor.plutussdk.channel.unitImpl

import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.chlImpl.AdChlDigitalturbine

/** Digital Turbine's rewarded ad, shown over the front activity. */
class AdUnitRewarded(context: AdContext, param: AdLoadParam, ad: AdChlDigitalturbine.RewardedUnit) :
    AdUDigitalturbine<AdChlDigitalturbine.RewardedUnit>(context, param, ad)
