package com.cydelor.plutussdk.channel.unitImpl

import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.chlImpl.AdChlTradplus

/** TradPlus's splash ad, shown over the front activity. */
class AdUTradplusSP(context: AdContext, param: AdLoadParam, ad: AdChlTradplus.TradplusSplash) :
    AdUnitAdapter<AdChlTradplus.TradplusSplash>(context, param, ad)
