package com.cydelor.plutussdk.channel

/**
 * The answer of a network to a bid: the price and, when the bid was won by an ad that is already
 * loaded, that ad ("PendingUnit"). A network that loads after the bid (Mintegral) has stored what
 * the load needs in the AdLoadParam instead.
 */
class AdUnitResult(val price: Double, val success: Boolean, private val provider: (() -> AdUnit)? = null) : AdParams() {
    fun getUnit(): AdUnit? = provider?.invoke() ?: get<AdUnit>("PendingUnit")

    override fun toString() = "AdUnitResult(price=$price, success=$success)"

    companion object {
        @JvmStatic fun empty() = AdUnitResult(0.0, false)
        @JvmStatic fun failed() = AdUnitResult(0.0, false)
    }
}
