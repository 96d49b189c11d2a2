package com.cydelor.plutussdk.channel.unitImpl

import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.chlImpl.AdChlAdmob

/** AdMob's native ad filling an MREC slot. */
class AdUAdmobMRECNative(context: AdContext, param: AdLoadParam, ad: AdChlAdmob.NativeAdmobAd) : AdUAdmobNA(context, param, ad)
