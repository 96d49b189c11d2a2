/*
 * Shows a Digitalturbine native unit through one reusable AdContainerLayout that is attached to a
 * caller-supplied ViewGroup and handed to the channel unit for rendering. show only schedules
 * showOnMain, which is open so subclasses can change how the container is attached. close and
 * destroy follow the same status rules as the banner variant: Closed is set once, and destroy
 * clears the listener before releasing the channel unit inside a coroutine.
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
 * native ad
 */
open class AdUDigitalturbineNA(
    context: AdContext,
    param: AdLoadParam,
    ad: AdChlDigitalturbine.NativeUnit
) : AdUDigitalturbine<AdChlDigitalturbine.NativeUnit>(context, param, ad) {

    companion object {
        private const val TAG = "[Plutus]AdUDigitalturbineNA"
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
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
    }

    /**
     * showOnMain launches its own coroutine on scope() as well, so the view work runs in a
     * coroutine nested inside this one.
     */
    override fun show(param: AdShowParams) {
        scope().launch { showOnMain(param) }
    }

    /**
     * If "RootView" is missing from the params, the unit ends as ShowFailed with error 1000 and
     * onClosed is reported; otherwise the parent's children are replaced by the container.
     */
    open fun showOnMain(param: AdShowParams) {
        scope().launch {
            val parentView = param.get("RootView") as ViewGroup?
            if (parentView == null) {
                setStatus(Status.ShowFailed)
                setError(AdError2(1000, "${channelType().value}-${adType().value} show failure: parentView null"))
                Logger2.error(TAG, getError().toString())
                onClosed()
                return@launch
            }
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
     * Closed is set and onClosed is called only if the unit is neither already closed nor
     * destroyed.
     */
    override fun close() {
        super.close()
        if (getStatus() != Status.Closed && !isDestroyed) {
            setStatus(Status.Closed)
            onClosed()
        }
    }

    /**
     * A second destroy call returns at once; channel release and view removal happen in the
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
