/*
 * Shows a Digitalturbine banner unit by placing one reusable AdContainerLayout into a
 * caller-supplied ViewGroup and asking the channel unit to render into it. The container is
 * created once in init and reused by every show call, so each show first detaches it from any
 * earlier parent. show and destroy do their view work inside coroutines launched on scope(), while
 * status changes and listener clearing in close and destroy go through the state kept by the base
 * class.
 */
package com.cydelor.plutussdk.channel.unitImpl

import android.view.ViewGroup
import android.widget.RelativeLayout
import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdContainerLayout
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdShowParams
import kotlinx.coroutines.launch
import com.cydelor.plutussdk.channel.chlImpl.AdChlDigitalturbine
import errors.AdError2

/**
 * banner ad
 */
class AdUDigitalturbineBA(
    context: AdContext,
    param: AdLoadParam,
    ad: AdChlDigitalturbine.BannerUnit
) : AdUDigitalturbine<AdChlDigitalturbine.BannerUnit>(context, param, ad) {

    companion object {
        private const val TAG = "[Plutus]AdUDigitalturbineBA"
    }

    private val initialized: Boolean

    private val adView: AdContainerLayout

    init {
        initialized = true
        adView = AdContainerLayout(context.getAppContext())
        setupLayout()
    }

    private fun setupLayout() {
        RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
            .apply {
                addRule(RelativeLayout.CENTER_HORIZONTAL)
            }
    }

    /**
     * The target container is read from the show params under the key "RootView"; if it is absent,
     * the unit is marked ShowFailed with error code 1000, the error is logged and onClosed is
     * reported instead of showing.
     */
    override fun show(param: AdShowParams) {
        scope().launch {
            val parentView = param.get("RootView") as ViewGroup?
            if (parentView == null) {
                setStatus(Status.ShowFailed)
                setError(AdError2(1000, "${channelType().value}-${adType().value} show failure: parentView null"))
                Logger2.error(TAG, getError().toString())
                onClosed()
                return@launch
            }
            // The old children are cleared and the container is detached from its previous parent,
            // because Android throws IllegalStateException when a view that already has a parent
            // is added again.
            parentView.removeAllViews()
            (adView.parent as ViewGroup?)?.removeView(adView)

            val layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
            parentView.addView(adView, layoutParams)

            val adUnit = adChannel()
            adUnit.renderView(adView)
        }
    }

    /**
     * super.close() always runs first; the Closed status and the onClosed callback follow only
     * once, and never after destroy.
     */
    override fun close() {
        super.close()
        if (getStatus() != Status.Closed && !isDestroyed) {
            setStatus(Status.Closed)
            onClosed()
        }
    }

    /**
     * Returns at once if already destroyed; the status and listener are cleared before returning,
     * while releasing the channel unit and removing the container from the view tree wait for the
     * launched coroutine.
     */
    override fun destroy() {
        if (isDestroyed) return

        setStatus(Status.Destroyed)
        setListener(null)
        scope().launch {
            adChannel().release()
            adView.removeAllViews()
            (adView.parent as ViewGroup?)?.removeView(adView)
        }
    }
}
