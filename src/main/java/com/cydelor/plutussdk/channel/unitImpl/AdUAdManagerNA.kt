/*
 * Gives AdUnitAdapter.show() an Ad Manager native view to place in the RootView, at full width and
 * wrapped height by default.
 */
package com.cydelor.plutussdk.channel.unitImpl

import android.view.View
import android.view.ViewGroup
import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdShowParams
import com.cydelor.plutussdk.channel.chlImpl.AdChlAdManager

/** Ad Manager's native ad, laid out in the RootView (googleNativeAdView). */
internal class AdUAdManagerNA(context: AdContext, param: AdLoadParam, ad: AdChlAdManager.NativeUnit) :
    AdUnitAdapter<AdChlAdManager.NativeUnit>(context, param, ad) {

    /**
     * With no RootView, show() fails with "parentView null" instead of opening full-screen.
     */
    override fun hasView() = true

    override fun createView(root: ViewGroup, param: AdShowParams): View = googleNativeAdView(root.context, ad.getNativeAd(), param)
}
