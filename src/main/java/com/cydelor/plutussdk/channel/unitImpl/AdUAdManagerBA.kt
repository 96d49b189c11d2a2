/*
 * Wraps an Ad Manager banner unit for the adapter's show path: the SDK's own view is handed over
 * as it is, sized from the param's ViewSize.
 */
package com.cydelor.plutussdk.channel.unitImpl

import android.view.View
import android.view.ViewGroup
import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdShowParams
import com.cydelor.plutussdk.channel.AdViewSize
import com.cydelor.plutussdk.channel.chlImpl.AdChlAdManager
import com.cydelor.plutussdk.channel.createLayoutParams

/** Ad Manager's banner (or MREC), moved into the RootView like AdMob's. */
internal class AdUAdManagerBA(context: AdContext, param: AdLoadParam, ad: AdChlAdManager.BannerUnit) :
    AdUnitAdapter<AdChlAdManager.BannerUnit>(context, param, ad) {

    override fun hasView() = true

    override fun createView(root: ViewGroup, param: AdShowParams): View = ad.adView

    override fun layoutParams(root: ViewGroup) = createLayoutParams(root.context, param.get<AdViewSize>("ViewSize"))

    override fun onViewShown() {
        ad.setResumed(true)
        // Shown is reported only for a pending impression, and the flag is cleared first, so a
        // second onViewShown does not report it again.
        if (ad.impressionPending) {
            ad.impressionPending = false
            updateStatus(Status.Shown)
            notifyListener()
        }
    }
}
