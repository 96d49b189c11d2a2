/*
 * Wraps a Mintegral native ad view in a container layout so it can be moved into whatever root
 * view the caller supplies at show time. The constructor detaches the ad view from any earlier
 * parent and adds it to the container at the ad's own width and height. showAd empties the root
 * view, moves the container into it and logs the three view sizes. Teardown runs on the main
 * thread, where the ad is released and the container is emptied and detached.
 */
package com.cydelor.plutussdk.channel.unitImpl

import android.view.ViewGroup
import android.widget.RelativeLayout
import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdContainerLayout
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdShowParams
import com.cydelor.plutussdk.channel.chlImpl.AdChlMintegral
import errors.AdError2

class AdUMintegralNAMrec(
    context: AdContext,
    param: AdLoadParam,
    ad: AdChlMintegral.NativeAdUnit
) : AdUMintegral<AdChlMintegral.NativeAdUnit>(context, param, ad) {

    private val container = AdContainerLayout(context.getAppContext())

    init {
        // Runs during construction, so the ad view is already inside the container before showAd
        // can be called.
        layoutAdView()
    }

    private fun layoutAdView() {
        (ad.getAdViewGroup().parent as ViewGroup?)?.removeView(ad.getAdViewGroup())
        // The ad view keeps the size the ad reports, centred horizontally, rather than stretching
        // to fill the container.
        val params = RelativeLayout.LayoutParams(ad.getAdWidth(), ad.getAdHeight())
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        container.addView(ad.getAdViewGroup(), params)
        ad.setResumed(true)

    }

    override fun destroyOnMain() {
        getContext().launchOnMain {
            ad.release()
            container.removeAllViews()
            (container.parent as? ViewGroup)?.removeView(container)
        }
    }

    override fun showAd(param: AdShowParams) {
        // Without a RootView param the unit fails with code 1000, notifies listeners and returns
        // before any view is touched.
        val parentView: ViewGroup = param.getParam("RootView") as ViewGroup? ?: run {
            setStatus(Status.ShowFailed)
            setError(AdError2(1000, "${getChannelType().value}-${getAdType().value} show failure: parentView null"))
            Logger2.error(LOG_TAG, "${getError()}")

            notifyStatusChanged()
            return
        }

        // Every existing child of the root is removed, so this container ends up as its only
        // child.
        parentView.removeAllViews()
        (container.parent as? ViewGroup)?.removeView(container)
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        val params = RelativeLayout.LayoutParams(-1, -2)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        parentView.addView(container, params)

        // post delays the size log until the queued layout work has run, instead of reading the
        // sizes straight after addView.
        ad.getAdViewGroup().post {
            Logger2.debug(
                "[Plutus]AdUMintegralNAMrec",
                "adViewSize: ${ad.getAdViewGroup().width}x${ad.getAdViewGroup().height}," +
                        "unitViewSize:${container.width}x${container.height}," +
                        "rootViewSize:${parentView.width}x${parentView.height}"
            )
        }

        // Shown is only reported again if the unit was already Shown or the ad is playing;
        // otherwise the status is left unchanged.
        if (getStatus() == Status.Shown || ad.isPlaying()) {
            setStatus(Status.Shown)
            notifyStatusChanged()
        }

        // Clearing RootView leaves the params object without a reference to the root view.
        param.setParam("RootView", null)
    }

    override fun close() {
        super.close()
        // This guard stops a second Closed notification and any notification after destroy.
        if (getStatus() != Status.Closed && !isDestroyed()) {
            setStatus(Status.Closed)
            notifyStatusChanged()
        }
    }

    companion object {
        private const val LOG_TAG = "[Plutus]AdUMintegralNAMrec"
    }
}
