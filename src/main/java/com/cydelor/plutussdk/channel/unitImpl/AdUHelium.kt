/*
 * Adapts a Helium channel unit of type T to the AdUnit base, relaying the unit's status callbacks
 * and reading price and adId straight from it.
 */
package com.cydelor.plutussdk.channel.unitImpl

import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdChannel
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdShowParams
import com.cydelor.plutussdk.channel.AdUnit

open class AdUHelium<T : AdChannel.AdUnitBase>(
    context: AdContext,
    param: AdLoadParam,
    private val adChannel: T
) : AdUnit(context, param) {

    init {
        // For each status change, the channel unit's last error is copied before the status is
        // set, and onClosed is then called, whatever the new status is.
        adChannel.setStatusCallback {
            context.launch {
                setError(adChannel.getLastError())
                setStatus(it)
                onClosed()
            }
        }
    }

    private val initialized: Boolean = true

    /**
     * show does no view work here; it only resets the channel unit.
     */
    override fun show(param: AdShowParams) {
        adChannel.onReset()
    }

    protected fun adChannel() = adChannel

    override fun destroy() {
        if (isDestroyed) return

        setStatus(Status.Destroyed)
        setListener(null)
        adChannel.release()
    }

    override val price: Double
        get() = adChannel.price

    override val adId: String?
        get() = adChannel.customData
}
