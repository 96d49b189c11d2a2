package com.cydelor.plutussdk.channel.unitImpl

import android.view.View
import android.view.ViewGroup
import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdChannel
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdShowParams
import com.cydelor.plutussdk.channel.AdUnit
import errors.AdError2

/**
 * Base of the units of the networks whose ads show themselves (AdMob, Ad Manager, TradPlus): the wrapped ad's status changes (with its error) become
 * the unit's, its price and ad source are the unit's. show() puts a full-screen ad over the front
 * activity; a unit that has a view of its own (banner, native: [createView]) fills the RootView
 * with it instead, and close() takes it out again.
 */
open class AdUnitAdapter<T : AdChannel.AdUnitBase>(context: AdContext, param: AdLoadParam, protected val ad: T) :
    AdUnit(context, param) {
    private var shownView: View? = null

    init {
        ad.statusCallback = { status ->
            setError(ad.lastError)
            updateStatus(status)
            notifyListener()
        }
    }

    override val price: Double get() = ad.price
    override val adId: String? get() = ad.customData

    /** The ad's own view for the RootView; null for full-screen formats. */
    protected open fun createView(root: ViewGroup, param: AdShowParams): View? = null

    /** Called once the view is in the RootView. */
    protected open fun onViewShown() {}

    override fun show(param: AdShowParams) {
        val root = param.get<ViewGroup>("RootView")
        val view = root?.let { createView(it, param) }
        if (root != null && view != null) {
            (view.parent as ViewGroup?)?.removeView(view)
            root.removeAllViews()
            root.addView(view, layoutParams(root))
            shownView = view
            onViewShown()
            return
        }
        val activity = context.activityTracker.topActivity
        if (activity == null || hasView()) {
            fail(if (hasView()) "parentView null" else "activity null")
            return
        }
        ad.onBidResult(param.getOrDefault("ReceiptPrice", 0.0), true)
        ad.onAttachActivity(activity)
    }

    protected open fun hasView() = false

    protected open fun layoutParams(root: ViewGroup): ViewGroup.LayoutParams =
        ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    private fun fail(reason: String) {
        updateStatus(Status.ShowFailed)
        setError(AdError2(1000, "${channelType.value}-${adType.value} show failure: $reason"))
        Logger2.error(TAG, "$error")
        notifyListener()
    }

    override fun close() {
        super.close()
        shownView?.let { (it.parent as ViewGroup?)?.removeView(it) }
        shownView = null
        if (hasView() && status != Status.Closed && !isDestroyed) {
            updateStatus(Status.Closed)
            notifyListener()
        }
    }

    override fun destroy() {
        if (isDestroyed) return
        super.destroy()
        ad.release()
    }

    companion object {
        private const val TAG = "[Plutus]AdUnitAdapter"
    }
}
