/*
 * Hands the Mintegral splash the RootView from the show parameters before the common showAd runs.
 */
package com.cydelor.plutussdk.channel.unitImpl

import android.view.ViewGroup
import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdShowParams
import com.cydelor.plutussdk.channel.chlImpl.AdChlMintegral

/** Mintegral's splash ad: shown in the RootView of its page (AdContainerActivity). */
class AdUMintegralSplash(context: AdContext, param: AdLoadParam, ad: AdChlMintegral.SplashAdUnit) :
    AdUMintegral<AdChlMintegral.SplashAdUnit>(context, param, ad) {

    override fun showAd(param: AdShowParams) {
        // Set first so the container is in place when the shared show runs.
        ad.setContainer(param.get<ViewGroup>("RootView"))
        super.showAd(param)
    }
}
