package com.cydelor.plutussdk.channel

import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.common.AdChannelType
import com.cydelor.plutussdk.common.AdType
import errors.AdError2

/**
 * One loaded ad, as the slots and scenes handle it: a network's ad (an AdChannel.AdUnitBase)
 * wrapped by a unit class of its network and format (unitImpl). It carries the load parameters,
 * its price, its status and the listener that the slot sets when the ad is shown.
 *
 * The status moves Idle → Shown (→ Clicked, Paid, RewardStart, Rewarded, RewardEnd) → Closed, or
 * to ShowFailed; destroy ends it. An ad that is closed, failed, destroyed or older than an hour is
 * no longer valid.
 */
abstract class AdUnit(context: AdContext, param: AdLoadParam) {
    enum class Status { Idle, Shown, Clicked, Paid, ShowFailed, RewardStart, RewardEnd, Rewarded, Closed, Destroyed }

    fun interface AdUnitListener {
        fun onStatusChanged(ad: AdUnit, status: Status)
    }

    @get:JvmName("adContext")
    val context: AdContext = context
    fun getContext(): AdContext = context
    val adContext: AdContext get() = context
    val param: AdLoadParam = param

    @get:JvmName("adTypeValue")
    val adType: AdType get() = param.adType
    fun adType(): AdType = adType
    fun getAdType(): AdType = adType

    @get:JvmName("channelTypeValue")
    val channelType: AdChannelType get() = param.channelType
    val chlType: AdChannelType get() = channelType
    fun channelType(): AdChannelType = channelType
    fun getChannelType(): AdChannelType = channelType

    open val unitId: String get() = param.unitId
    val subChannelName: String get() = channelType.name
    val realAdType: AdType get() = adType
    fun unitId(): String = unitId
    fun getAdUnitId(): String = unitId

    /** The ecpm of the ad: the configured or bid price, replaced by the paid value once known. */
    open val price: Double get() = param.ecpm
    fun revenue(): Double = price

    /** The ad source inside the network (a mediated network's name), when the network tells it. */
    open val adId: String? get() = null
    fun subChannel(): String = adId ?: ""
    fun getNetworkName(): String = adId ?: channelType.value

    val createTime: Long = System.currentTimeMillis()
    fun createTime(): Long = createTime

    private var mStatus = Status.Idle
    @get:JvmName("statusValue")
    val status: Status get() = mStatus
    fun status(): Status = mStatus
    fun getStatus(): Status = mStatus
    fun setStatus(value: Status) {
        if (value == Status.Rewarded) rewarded = true
        mStatus = value
    }
    fun updateStatus(value: Status) = setStatus(value)

    private var mError: AdError2? = null
    @get:JvmName("errorValue")
    val error: AdError2? get() = mError
    fun getError(): AdError2? = mError
    fun setError(value: AdError2?) {
        mError = value
    }
    fun reportError(value: AdError2?) = setError(value)

    private val extras = HashMap<String, Any?>()
    fun getExtra(key: String): Any? = if (key == "Error") mError else extras[key]
    fun putExtra(key: String, value: Any?) {
        extras[key] = value
    }

    private var listener: AdUnitListener? = null
    fun setStatusListener(value: AdUnitListener?) {
        listener = value
    }
    fun setListener(value: AdUnitListener?) = setStatusListener(value)
    fun setCallback(value: AdUnitListener?) = setStatusListener(value)

    /** Tells the listener the current status. */
    fun notifyListener() {
        listener?.onStatusChanged(this, mStatus)
    }
    fun notifyStatusChanged() = notifyListener()
    fun onClosed() = notifyListener()

    private var rewarded = false
    fun isRewarded() = rewarded

    @get:JvmName("destroyedValue")
    val isDestroyed: Boolean get() = mStatus == Status.Destroyed
    fun isDestroyed(): Boolean = isDestroyed

    val isShowing: Boolean
        get() = mStatus == Status.Shown || mStatus == Status.Clicked || mStatus == Status.Paid ||
                mStatus == Status.RewardStart || mStatus == Status.RewardEnd || mStatus == Status.Rewarded

    open fun isValid(): Boolean = mStatus != Status.Closed && mStatus != Status.ShowFailed &&
            mStatus != Status.Destroyed && System.currentTimeMillis() - createTime < EXPIRE_MS

    fun scope() = context.scope()

    /** Shows the ad: in param's RootView for banners and natives, over the front activity otherwise. */
    open fun show(param: AdShowParams) {
        setStatus(Status.ShowFailed)
        setError(AdError2(1000, "${channelType.value}-${adType.value} can't be shown"))
        notifyListener()
    }

    open fun close() {}

    open fun destroy() {
        if (isDestroyed) return
        setStatus(Status.Destroyed)
        setListener(null)
    }

    /** Destroys an ad that lost a bid at [receiptPrice]. */
    open fun destroyWithPrice(receiptPrice: Double) = destroy()

    override fun toString() = "AdUnit(${channelType.value}-${adType.value}, unitId=$unitId, price=$price, status=$mStatus)"

    companion object {
        const val EXPIRE_MS = 60 * 60 * 1000L
    }
}
