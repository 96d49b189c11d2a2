package com.cydelor.plutussdk.channel.unitImpl

import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.chlImpl.AdChlTopon

/** TopOn's native ad filling a splash slot (shown in AdNativeSplashActivity). */
class AdUToponNativeSp(context: AdContext, param: AdLoadParam, ad: AdChlTopon.ToponNativeAd) : AdUToponNA(context, param, ad)
