/*
 * Pangle banner unit that places the channel's banner view inside its own container and moves that
 * container into a caller-supplied root view. Construction adds the banner at wrap-content size,
 * centred horizontally. show runs on the main thread: it reports a winning bid, replaces the
 * root's children with the container and reports Shown only when the banner already counts as
 * shown. Destroy updates status and listener at once, while the ad release and view detaching are
 * queued on the main thread.
 */
package com.cydelor.plutussdk.channel.unitImpl

import android.view.ViewGroup
import android.widget.RelativeLayout
import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdContainerLayout
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdShowParams
import com.cydelor.plutussdk.channel.chlImpl.AdChlPangle
import errors.AdError2

class AdUPangleBA(
    context: AdContext, param: AdLoadParam,
    ad: AdChlPangle.PangleAdUnit
) : AdUPangle<AdChlPangle.PangleAdUnit>(context, param, ad) {
    private val container = AdContainerLayout(context.getAppContext())
    private val bannerVisible = true

    init {
        addBannerView()
    }

    private fun addBannerView() {
        // -2 is WRAP_CONTENT in both directions, so the banner keeps its own size.
        val params = RelativeLayout.LayoutParams(-2, -2)
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        container.addView(ad.bannerAd.bannerView, params)
    }

    override fun show(param: AdShowParams) {
        // All of show runs on the main thread because it changes the view hierarchy.
        getContext().launchOnMain {
            val parentView: ViewGroup = param.getParam("RootView") as ViewGroup?
                ?: run {
                    setStatus(Status.ShowFailed)
                    setError(
                        AdError2(
                            1000,
                            "${getChannelType().value}-${getAdType().value} show failure: parentView null"
                        )
                    )
                    Logger2.error(LOG_TAG, "${getError()}")

                    notifyStatusChanged()
                    // Only the launched block returns; show itself has already returned to its
                    // caller.
                    return@launchOnMain
                }
            // The bid is reported only after the root view check passes, so a failed show reports
            // no win.
            val price = param.getParamOrDefault("ReceiptPrice", 0.0)
            ad.onBidResult(price, true)

            // The root is emptied first, so the container becomes its only child after being
            // detached from any earlier parent.
            parentView.removeAllViews()
            val params = RelativeLayout.LayoutParams(-1, -2)
            params.addRule(RelativeLayout.CENTER_IN_PARENT)
            (container.parent as? ViewGroup)?.removeView(container)
            parentView.addView(container, params)

            // Shown is only reported again when the unit was already Shown or the ad's isShown
            // flag is set.
            if (getStatus() == Status.Shown || ad.isShown) {
                setStatus(Status.Shown)
                notifyStatusChanged()
            }

            // Clearing RootView means the params no longer keep a reference to the root view.
            param.setParam("RootView", null)
        }
    }

    override fun close() {
        super.close()
        // This prevents a duplicate Closed notification and any notification after destroy.
        if (getStatus() != Status.Closed && !isDestroyed()) {
            setStatus(Status.Closed)
            notifyStatusChanged()
        }
    }

    override fun destroy() {
        if (isDestroyed()) return
        // Status and listener change at once, so isDestroyed is true right away even though the
        // view teardown runs later on the main thread.
        setStatus(Status.Destroyed)
        setListener(null)
        getContext().launchOnMain {
            ad.release()
            container.removeAllViews()
            (container.parent as? ViewGroup)?.removeView(container)
        }
    }

    override fun destroyWithPrice(receiptPrice: Double) {
        if (isDestroyed()) return
        setStatus(Status.Destroyed)
        setListener(null)
        // The loss is reported on the calling thread before the queued release runs.
        ad.onBidResult(receiptPrice, false)
        getContext().launchOnMain {
            ad.release()
            container.removeAllViews()
            (container.parent as? ViewGroup)?.removeView(container)
        }
    }

    companion object {
        private const val LOG_TAG = "[Plutus]AdUPangleBA"
    }
}
