/*
 * Generic base for Pangle ad units that wraps a channel ad object of type T. Status changes from
 * the channel are copied into the unit together with the channel's last error. show reports a
 * winning bid and attaches the top activity. Both destroy paths release the channel ad, and
 * destroyWithPrice first reports a lost bid. unitId and price are read from the wrapped ad.
 */
package com.cydelor.plutussdk.channel.unitImpl

import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdChannel
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdShowParams
import com.cydelor.plutussdk.channel.AdUnit
import errors.AdError2

open class AdUPangle<T : AdChannel.AdUnitBase>(
    context: AdContext, param: AdLoadParam,
    protected val ad: T
) : AdUnit(context, param) {

    init {
        // Status changes reported by the channel are applied on the main thread
        ad.setStatusCallback { status ->
            context.launchOnMain {
                // The error is set before the status, so listeners that are notified read the
                // error that goes with the new status.
                setError(ad.lastError)
                setStatus(status)
                notifyStatusChanged()
            }
        }
    }

    override fun show(param: AdShowParams) {
        val activity = getContext().getActivityTracker().getTopActivity()
        if (activity != null) {
            // ReceiptPrice defaults to 0.0 when absent and is reported as a won bid before the
            // activity is attached.
            val price = param.getParamOrDefault("ReceiptPrice", 0.0)
            ad.onBidResult(price, true)
            ad.onAttachActivity(activity)
        } else {
            setStatus(Status.ShowFailed)
            setError(AdError2(1000, "${getChannelType().value}-${getAdType().value} show failure: activity null"))
            Logger2.error(LOG_TAG, "${getError()}")

            notifyStatusChanged()
        }
    }

    override fun destroy() {
        // Destroyed is set first, so repeated calls return here and release is called only once.
        if (isDestroyed()) return
        setStatus(Status.Destroyed)
        setListener(null)
        ad.release()
    }

    override fun destroyWithPrice(receiptPrice: Double) {
        if (isDestroyed()) return
        setStatus(Status.Destroyed)
        setListener(null)
        // The receipt price is reported as a lost bid (false) before the ad is released.
        ad.onBidResult(receiptPrice, false)
        ad.release()
    }

    override val unitId: String
        get() = ad.getCustomData().ifEmpty { ad.adUnitId }

    override val price: Double
        get() = ad.getPrice()

    companion object {
        private const val LOG_TAG = "[Plutus]AdUPangle"
    }
}
