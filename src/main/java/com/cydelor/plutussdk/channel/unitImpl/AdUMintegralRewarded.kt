package com.cydelor.plutussdk.channel.unitImpl

import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.chlImpl.AdChlMintegral

/** Mintegral's rewarded video: showAd (AdUMintegral) shows it from its bid over the front activity. */
class AdUMintegralRewarded(context: AdContext, param: AdLoadParam, ad: AdChlMintegral.RewardVideoAdUnit) :
    AdUMintegral<AdChlMintegral.RewardVideoAdUnit>(context, param, ad)
