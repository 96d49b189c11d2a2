package com.cydelor.plutussdk.channel.unitImpl

import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdChannel
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdShowParams
import com.cydelor.plutussdk.channel.AdUnit
import errors.AdError2

/**
 * Base of the Digital Turbine units: the spot's status changes (with its error) become the
 * unit's, its price is the unit's. show() puts a full-screen ad over the front activity; the
 * banner and native units show theirs in the RootView.
 */
open class AdUDigitalturbine<T : AdChannel.AdUnitBase>(context: AdContext, param: AdLoadParam, private val ad: T) :
    AdUnit(context, param) {

    init {
        ad.statusCallback = { status ->
            context.runOnMain {
                setError(ad.lastError)
                setStatus(status)
                onClosed()
            }
        }
    }

    protected fun adChannel(): T = ad

    override val price: Double get() = ad.price
    override val adId: String? get() = ad.customData

    override fun show(param: AdShowParams) {
        val activity = context.activityTracker.topActivity
        if (activity == null) {
            setStatus(Status.ShowFailed)
            setError(AdError2(1000, "${channelType().value}-${adType().value} show failure: activity null"))
            Logger2.error("[Plutus]AdUDigitalturbine", getError().toString())
            onClosed()
            return
        }
        ad.onAttachActivity(activity)
    }

    override fun destroy() {
        if (isDestroyed) return
        super.destroy()
        ad.release()
    }
}
