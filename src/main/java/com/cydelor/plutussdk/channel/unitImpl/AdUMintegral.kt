/*
 * Base unit that wraps a Mintegral channel unit, exposing its price and id and mirroring its
 * status. The constructor installs a status callback that, on the main thread, reports the
 * channel's last error, copies the new status and notifies. Show and destroy hand off to the
 * main-thread hooks showAd and destroyOnMain, which subclasses override.
 */
package com.cydelor.plutussdk.channel.unitImpl

import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdChannel
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdShowParams
import com.cydelor.plutussdk.channel.AdUnit

open class AdUMintegral<T : AdChannel.AdUnitBase>(
    context: AdContext, param: AdLoadParam, protected val ad: T
) : AdUnit(context, param) {
    /**
     * customData is used as the unit id when it is non-null; adUnitId is only the fallback.
     */
    private val adUnitId = ad.customData ?: ad.adUnitId

    private val isAvailable: Boolean = true

    override val price: Double
        get() = ad.price

    override val unitId: String
        get() = adUnitId

    init {
        ad.statusCallback = {
            context.runOnMain {
                reportError(ad.lastError)
                updateStatus(it)
                notifyStatusChanged()
            }
        }
    }

    override fun show(param: AdShowParams) {
        context.runOnMain {
            showAd(param)
        }
    }

    override fun destroy() {
        if (isDestroyed) return
        // Status and listener are cleared at once, before the channel is released later on the
        // main thread.
        updateStatus(AdUnit.Status.Destroyed)
        setListener(null)
        context.runOnMain {
            destroyOnMain()
        }
    }

    open fun showAd(param: AdShowParams) {
        ad.onReset()
    }

    open fun destroyOnMain() {
        ad.release()
    }

    companion object
}
