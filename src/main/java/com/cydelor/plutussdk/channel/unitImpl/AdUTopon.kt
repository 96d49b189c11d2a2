/*
 * Adapts a channel ad object to an AdUnit: status changes reported by the ad are routed through
 * adContext into this unit's error, status and listener, and price and adId are read from the ad.
 */
package com.cydelor.plutussdk.channel.unitImpl

import com.cydelor.common.utils.FLogger
import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdChannel
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdUnit

open class AdUTopon<T : AdChannel.AdUnitBase>(
    context: AdContext,
    param: AdLoadParam,
    protected val ad: T
) : AdUnit(context, param) {

    companion object {
        private const val TAG = "[Plutus]AdUTopon"
    }

    init {
        ad.statusCallback = { status ->
            context.launch {
                // The ad's lastError is copied before the status change, so listeners see both
                // together.
                setError(this@AdUTopon.ad.lastError)
                updateStatus(status)
                notifyListener()
            }
        }
    }

    public override fun destroy() {
        // A repeat call returns early, so release runs only once.
        if (isDestroyed) {
            return
        }
        this.updateStatus(Status.Destroyed)
        setCallback(null)
        ad.release()
        FLogger.d(TAG, "destroy")
    }

    override val price: Double
        get() = ad.price

    override val adId: String?
        get() = ad.customData
}
