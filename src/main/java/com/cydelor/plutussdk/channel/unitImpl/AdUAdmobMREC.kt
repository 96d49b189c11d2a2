package com.cydelor.plutussdk.channel.unitImpl

import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.chlImpl.AdChlAdmob

/** AdMob's banner filling an MREC slot (a 300x250 rectangle). */
class AdUAdmobMREC(context: AdContext, param: AdLoadParam, ad: AdChlAdmob.BannerAd) : AdUAdmobBA(context, param, ad)
