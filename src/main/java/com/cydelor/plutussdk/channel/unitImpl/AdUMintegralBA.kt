/*
 * Shows a Mintegral banner by placing the channel's banner view in a private container and moving
 * that container under the "RootView" view from the show params. showAd runs on the main thread
 * through the base show. Without a root view, it sets ShowFailed and reports error 1000.
 * Otherwise, it attaches the container, logs view sizes later, and reports Shown when the unit was
 * already shown or the channel is ready. destroyOnMain releases the channel and detaches the
 * views, and close moves the status to Closed once.
 */
package com.cydelor.plutussdk.channel.unitImpl

import android.view.ViewGroup
import android.widget.RelativeLayout
import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdContainerLayout
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdShowParams
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.chlImpl.AdChlMintegral
import errors.AdError2

open class AdUMintegralBA(
    context: AdContext, param: AdLoadParam, ad: AdChlMintegral.BannerAdUnit
) : AdUMintegral<AdChlMintegral.BannerAdUnit>(context, param, ad) {
    private val container = AdContainerLayout(context.appContext)

    init {
        attachView()
    }

    private fun attachView() {
        val params = RelativeLayout.LayoutParams(ad.rank, ad.errorCode)
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        // The banner view is added only once, at construction; later shows move the container
        // instead.
        container.addView(ad.getBannerView(), params)
    }

    override fun destroyOnMain() {
        context.runOnMain {
            ad.release()
            container.removeAllViews()
            (container.parent as ViewGroup?)?.removeView(container)
        }
    }

    override fun showAd(param: AdShowParams) {
        // A missing root view sets ShowFailed, reports and logs error 1000, and notifies, with
        // nothing attached.
        val parentView = param.get("RootView") as ViewGroup?
        if (parentView == null) {
            updateStatus(AdUnit.Status.ShowFailed)
            reportError(
                AdError2(
                    1000, "${adType.value}-${chlType.value} show failure: parentView null"
                )
            )
            Logger2.error(TAG, error.toString())
            notifyStatusChanged()
            return
        }

        // The root is emptied and the container is detached from any earlier parent before being
        // added at full width, centred.
        parentView.removeAllViews()
        (container.parent as ViewGroup?)?.removeView(container)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        parentView.addView(container, params)

        // Posting to the banner view's queue reads the sizes after the attach has had a chance to
        // be laid out.
        ad.getBannerView().post { logViewSizes(parentView) }
        // Shown is set only if the unit was already Shown or the channel reports ready; otherwise
        // the status stays as it was and nothing is notified.
        if (status == AdUnit.Status.Shown || ad.isReady()) {
            updateStatus(AdUnit.Status.Shown)
            notifyStatusChanged()
        }

        // The root-view reference is dropped from the params after use.
        param.put("RootView", null)
    }

    override fun close() {
        super.close()
        // Closed is set and notified once, and not at all after destruction.
        if (status != AdUnit.Status.Closed && !isDestroyed) {
            updateStatus(AdUnit.Status.Closed)
            notifyStatusChanged()
        }
    }

    /**
     * Logs banner, container and root sizes side by side to check how the banner fits its parents.
     */
    private fun logViewSizes(parentView: ViewGroup) {
        Logger2.debug(
            TAG,
            "adViewSize: ${ad.getBannerView().width}x${ad.getBannerView().height},unitViewSize:${container.width}x${container.height},rootViewSize:${parentView.width}x${parentView.height}"
        )
    }

    companion object {
        private const val TAG = "[Plutus]AdUMintegralBA"
    }
}
