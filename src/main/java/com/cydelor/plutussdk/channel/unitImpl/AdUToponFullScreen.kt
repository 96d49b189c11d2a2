/*
 * Shows TopOn full-screen ads (interstitial, rewarded, splash-slot interstitial) by attaching them
 * to the front activity on the main thread.
 */
package com.cydelor.plutussdk.channel.unitImpl

import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdChannel
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdShowParams
import errors.AdError2

/** TopOn's full-screen ads: shown over the front activity. */
open class AdUToponFullScreen<T : AdChannel.AdUnitBase>(context: AdContext, param: AdLoadParam, ad: T) :
    AdUTopon<T>(context, param, ad) {

    override fun show(param: AdShowParams) {
        context.runOnMain {
            val activity = context.activityTracker.topActivity
            // The top activity is read at show time; with none, the listener gets ShowFailed with
            // code 1000 and the ad is left untouched.
            if (activity == null) {
                updateStatus(Status.ShowFailed)
                setError(AdError2(1000, "${channelType.value}-${adType.value} show failure: activity null"))
                Logger2.error("[Plutus]AdUTopon", "$error")
                notifyListener()
                return@runOnMain
            }
            ad.onAttachActivity(activity)
        }
    }
}
