/*
 * Shows a TopOn splash by giving it the RootView as container and attaching it to the front
 * activity, both on the main thread.
 */
package com.cydelor.plutussdk.channel.unitImpl

import android.view.ViewGroup
import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdShowParams
import com.cydelor.plutussdk.channel.chlImpl.AdChlTopon
import errors.AdError2

/** TopOn's splash ad: drawn into the RootView of its page (AdContainerActivity). */
class AdUToponSplash(context: AdContext, param: AdLoadParam, ad: AdChlTopon.SplashAd) :
    AdUTopon<AdChlTopon.SplashAd>(context, param, ad) {

    override fun show(param: AdShowParams) {
        context.runOnMain {
            val root = param.get<ViewGroup>("RootView")
            val activity = context.activityTracker.topActivity
            // Both are needed; the message names the RootView ("parentView") when it is missing,
            // else the activity, e.g. a RootView with no activity gives "... show failure:
            // activity null".
            if (root == null || activity == null) {
                updateStatus(Status.ShowFailed)
                setError(AdError2(1000, "${channelType.value}-${adType.value} show failure: ${if (root == null) "parentView" else "activity"} null"))
                Logger2.error("[Plutus]AdUToponSplash", "$error")
                notifyListener()
                return@runOnMain
            }
            // Set before attaching so the ad has its container in place.
            ad.container = root
            ad.onAttachActivity(activity)
        }
    }
}
