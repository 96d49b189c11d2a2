package com.cydelor.plutussdk.channel.unitImpl

import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.chlImpl.AdChlTradplus

/** TradPlus's rewarded ad, shown over the front activity. */
class AdUTradplusRW(context: AdContext, param: AdLoadParam, ad: AdChlTradplus.TradplusReward) :
    AdUnitAdapter<AdChlTradplus.TradplusReward>(context, param, ad)
