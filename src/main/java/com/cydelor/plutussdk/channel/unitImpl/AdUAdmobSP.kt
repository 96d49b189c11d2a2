package com.cydelor.plutussdk.channel.unitImpl

import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.chlImpl.AdChlAdmob

/** AdMob's an app open ad, shown over the front activity. */
class AdUAdmobSP(context: AdContext, param: AdLoadParam, ad: AdChlAdmob.AppOpenAdmobAd) :
    AdUnitAdapter<AdChlAdmob.AppOpenAdmobAd>(context, param, ad)
