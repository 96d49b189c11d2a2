/*
 * Shows a Helium banner inside a private container, which is moved under a root view that the
 * caller passes in the show params. On construction, the banner view is detached from any earlier
 * parent and added to the container, centred horizontally. On the main thread, show puts the
 * container into the "RootView" view, or sets ShowFailed and reports error 1000 when there is no
 * root view. Close and destroy update the status and take the views apart.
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
import com.cydelor.plutussdk.channel.chlImpl.AdChlHelium
import errors.AdError2

class AdUHeliumBA(
    context: AdContext, param: AdLoadParam, ad: AdChlHelium.HeliumBannerLoader
) : AdUHelium<AdChlHelium.HeliumBannerLoader>(context, param, ad) {
    /**
     * Show moves this container and not the banner itself, so the banner stays inside it across
     * repeated shows.
     */
    private val container = AdContainerLayout(context.appContext)

    init {
        attachView()
    }

    private fun attachView() {
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        (adChannel().getBannerAd().parent as ViewGroup?)?.removeView(adChannel().getBannerAd())
        container.addView(adChannel().getBannerAd(), params)
    }

    override fun show(param: AdShowParams) {
        context.runOnMain {
            // A missing or null "RootView" entry takes the failure path: status becomes
            // ShowFailed, error 1000 is reported and logged, and the change is notified before
            // returning.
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
                return@runOnMain
            }

            // The root is emptied and the container is detached from any earlier parent, so the
            // container can be re-added, filling the root's width.
            parentView.removeAllViews()
            (container.parent as ViewGroup?)?.removeView(container)
            val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.CENTER_IN_PARENT)
            parentView.addView(container, params)
            // Clearing the entry drops the params' reference to the root view once it has been
            // used.
            param.put("RootView", null)
        }
    }

    override fun close() {
        super.close()
        // Status moves to Closed only once and never after destruction, so repeated close calls
        // send no further notification.
        if (status != AdUnit.Status.Closed && !isDestroyed) {
            updateStatus(AdUnit.Status.Closed)
            notifyStatusChanged()
        }
    }

    override fun destroy() {
        // The early return means a second destroy call does nothing; view removal is posted to the
        // main thread.
        if (isDestroyed) return
        super.destroy()
        context.runOnMain {
            container.removeAllViews()
            (container.parent as ViewGroup?)?.removeView(container)
        }
    }

    companion object {
        private const val TAG = "[Plutus]AdUHeliumBA"
    }
}
