/*
 * Full-screen, non-cancelable dialog that hosts the native ad for scene "88". show() marks the
 * shadow as showing, registers the dialog in AdDialogHolder and shows the ad only if one is ready
 * and none is already showing. dismiss() undoes these steps once per show. The dialog's own close
 * path is the close view, which notifies ActionCallback before dismissing.
 */
package app.ads

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import com.cydelor.base.StyleRes
import router.TaskCacheManager
import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.Plutus
import ads.AdEventListener
import ads.AdManager
import databinding.ShadowAdBinding

class ShadowAdDialog(
    baseActivity: Activity,
    private val actionCallback: ActionCallback
) : Dialog(baseActivity, StyleRes.dialogTheme) {

    private val activity: Activity = baseActivity
    private val tag = "ShadowAdActivity"
    private var dismissed = false
    private var binding: ShadowAdBinding? = null
    private val adContainer get() = binding!!.adContainer


    interface ActionCallback {
        fun onCloseAction()
    }

    companion object Helper {
        /**
         * This flag lives in the companion, so all instances share it; it reflects whichever
         * dialog last showed, dismissed or detached.
         */
        private var shadowShowing = false
        fun isShadowShowing(): Boolean {
            return shadowShowing
        }

        fun isAnyShowing(): Boolean = isShadowShowing()
    }


    /**
     * Only onAdLoaded and isHostShowing do anything. isHostShowing reports this dialog's
     * Dialog.isShowing state.
     */
    private val adEventListener: AdEventListener =
        object : AdEventListener {
            override fun onAdShow() {}
            override fun onAdClick() {}
            override fun onAdClose() {}
            override fun onAdLoadFailed() {}
            override fun onAdLoaded() {
                Logger2.debug(tag, "onBannerAdLoaded")
            }

            override fun isHostShowing(): Boolean {
                return this@ShadowAdDialog.isShowing
            }
        }

    /**
     * Set to null on release and back to adEventListener in show() before the ad is requested, so
     * showAd receives the listener.
     */
    private var bannerListener: AdEventListener? = adEventListener


    init {
        binding = ShadowAdBinding.inflate(layoutInflater)
        setContentView(binding!!.root)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // -1 is MATCH_PARENT for both width and height.
        window!!.setLayout(-1, -1) //保证全屏
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        TaskCacheManager.applyTouchFeedback(binding!!.closeView, 1f)
        binding!!.closeView.setOnClickListener {
            actionCallback.onCloseAction()
            dismiss()
        }
    }

    private fun showNativeAd() {
        // Returns early if scene "88" is already showing. If no ad is ready, nothing is shown and
        // nothing is retried.
        if (Plutus.getInstance().getScene("88").isShowing()) {
            Logger2.debug(tag, "setNativeAd:isShowing")
            return
        }
        Logger2.debug(tag, "setNativeAd")
        AdManager.let {
            if (it.isAdReady("88")) {
                it.showAd("88", bannerListener, adContainer)
            }
        }
    }

    private fun releaseNativeAd() {
        Logger2.debug(tag, "whenLeaveThisPage")
        // The listener is restored when this dialog is shown again.
        bannerListener = null
        AdManager.destroyAd("88")
        adContainer.removeAllViews()
    }

    override fun dismiss() {
        // The dismissed flag turns repeated dismiss() calls into no-ops until show() resets it.
        // This means the ad is destroyed and the holder cleared only once per show.
        if (!dismissed) {
            super.dismiss()
            dismissed = true
            Logger2.debug(tag, "dismiss")
            shadowShowing = false
            // The holder is cleared only if it still points at this dialog, so dismissing an older
            // dialog does not drop a newer one.
            if (AdDialogHolder.dialog === this) AdDialogHolder.dialog = null
            releaseNativeAd()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Resetting the flag here also covers the case where the window is detached without
        // dismiss() running.
        shadowShowing = false
        Logger2.debug(tag, "onDetachedFromWindow")
    }


    override fun show() {
        // dismissed is reset after super.show() so that a later dismiss() runs its cleanup again.
        // The ad is requested last, after the listener has been restored.
        super.show()
        dismissed = false
        Logger2.debug(tag, "show")
        shadowShowing = true
        AdDialogHolder.dialog = this
        bannerListener = adEventListener
        showNativeAd()
    }
}
