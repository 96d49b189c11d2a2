/*
 * A full-screen modal dialog with two buttons that can only be closed by those buttons or by
 * calling dismiss. Unless the app is ad-free, show places a ready ad into the layout's container,
 * and every dismiss closes and reloads ads. Each button dismisses first, so the listener gets
 * onDismiss before the button's own callback.
 */
package com.cydelor.home.main.view

import ads.AdEventListener
import ads.AdManager
import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.WindowManager
import com.cydelor.base.AppConfigCache
import com.cydelor.home.StyleResIds
import databinding.ConfirmDialogBinding

class ConfirmDialog(context: Context) : Dialog(context, StyleResIds.dialogTheme) {
    private val binding: ConfirmDialogBinding = ConfirmDialogBinding.inflate(layoutInflater)
    private var listener: Listener? = null

    private val appContext = context.applicationContext

    init {
        setContentView(binding.root)
        // Back presses and outside touches do not close the dialog, so each closing path goes
        // through dismiss.
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        binding.confirmButton.setOnClickListener { onConfirmClick(it) }
        binding.cancelButton.setOnClickListener { onCancelClick(it) }
    }

    private fun onConfirmClick(v: View) {
        dismiss()
        listener?.onCancel()
    }

    private fun onCancelClick(v: View) {
        dismiss()
        listener?.onConfirm()
    }

    /**
     * Every closing path runs through here, so the ad close and reload happen on each dismissal.
     */
    override fun dismiss() {
        super.dismiss()
        listener?.onDismiss()
        val appConfig = AppConfigCache
        if (!appConfig.isAdFree(false)) {
            AdManager.closeAd("27")
            AdManager.loadAd("42", null)
            AdManager.closeAd("110")
            AdManager.loadAd("110", null)
        }
    }

    /**
     * Only isHostShowing has a body. It reports whether this dialog is still showing, and the
     * other events are ignored.
     */
    private val dialogCallback = object : AdEventListener {
        override fun onAdShown() {
        }

        override fun onAdFailed() {
        }

        override fun onAdLoaded() {
        }

        override fun onAdClosed() {
        }

        override fun onAdClicked() {
        }

        override fun isHostShowing(): Boolean {
            return isShowing
        }
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun show() {
        super.show()
        // The flags are applied after super.show(), which hides the status and navigation bars for
        // the shown window.
        if (window != null) {
            val flag = WindowManager.LayoutParams.FLAG_FULLSCREEN
            window!!.setFlags(flag, flag)
            window!!.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }

        val appConfig = AppConfigCache
        if (!appConfig.isAdFree(false)) {
            val adManager = AdManager
            // The ad is shown only when it is ready at this moment. Otherwise the container stays
            // empty for this showing.
            if (adManager.isAdReady("27")) {
                val adContainer = binding.container
                AdManager.showAd("27", dialogCallback, adContainer, "110")
            }
        }
    }

    interface Listener {
        fun onConfirm()
        fun onCancel()
        fun onDismiss()
    }
}
