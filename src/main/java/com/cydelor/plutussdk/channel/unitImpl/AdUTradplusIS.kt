package com.cydelor.plutussdk.channel.unitImpl

import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.chlImpl.AdChlTradplus

/** TradPlus's interstitial, shown over the front activity. */
class AdUTradplusIS(context: AdContext, param: AdLoadParam, ad: AdChlTradplus.TradplusInterstitial) :
    AdUnitAdapter<AdChlTradplus.TradplusInterstitial>(context, param, ad)
