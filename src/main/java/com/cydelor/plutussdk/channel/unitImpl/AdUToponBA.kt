/*
 * Shows a TopOn banner by moving its view into the RootView on the main thread, and takes it out
 * again on close(), which reports Closed.
 */
package com.cydelor.plutussdk.channel.unitImpl

import android.view.ViewGroup
import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdShowParams
import com.cydelor.plutussdk.channel.chlImpl.AdChlTopon
import errors.AdError2

/** TopOn's banner: its view moves into the RootView; close() takes it out again. */
class AdUToponBA(context: AdContext, param: AdLoadParam, ad: AdChlTopon.BannerAd) :
    AdUTopon<AdChlTopon.BannerAd>(context, param, ad) {

    override fun show(param: AdShowParams) {
        context.runOnMain {
            val root = param.get<ViewGroup>("RootView")
            // A missing RootView reports ShowFailed with code 1000 to the listener, and the banner
            // is not moved.
            if (root == null) {
                updateStatus(Status.ShowFailed)
                setError(AdError2(1000, "${channelType.value}-${adType.value} show failure: parentView null"))
                Logger2.error("[Plutus]AdUToponBA", "$error")
                notifyListener()
                return@runOnMain
            }
            (ad.bannerView.parent as ViewGroup?)?.removeView(ad.bannerView)
            // addView throws if the view still has a parent, hence the detach; emptying the root
            // keeps the banner its only child.
            root.removeAllViews()
            root.addView(ad.bannerView, ad.bannerView.layoutParams)
        }
    }

    override fun close() {
        super.close()
        (ad.bannerView.parent as ViewGroup?)?.removeView(ad.bannerView)
        // Reports only a change to Closed on a live unit, so repeated close() calls notify once.
        if (status != Status.Closed && !isDestroyed) {
            updateStatus(Status.Closed)
            notifyListener()
        }
    }
}
