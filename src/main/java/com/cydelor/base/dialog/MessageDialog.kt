package com.cydelor.base.dialog

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
import ads.AdManager
import com.cydelor.base.AppConfigCache

/**
 * A message dialog that shows the native ad of [adScene] (or of [backupScene] when that one has
 * none ready) in the container its subclass gives, for users who are not VIP. Its buttons report
 * to the [DialogCallback]; a dismiss reports onDismiss.
 */
open class MessageDialog(
    private val adScene: String,
    context: Context,
    private val backupScene: String?
) : Dialog(context) {

    interface DialogCallback {
        fun onConfirm()
        fun onCancel()
        fun onDismiss()

        /** The dialog's first button: closes the message. */
        fun onPrimaryClick() = onCancel()

        /** The dialog's second button: takes up the offer. */
        fun onSecondaryClick() = onConfirm()
    }

    var callback: DialogCallback? = null
        @JvmName("assignCallback")
        private set

    init {
        setOnDismissListener { callback?.onDismiss() }
    }

    fun setCallback(callback: DialogCallback?) {
        this.callback = callback
    }

    /** Where the ad goes; null for none. */
    open fun getContainer(): ViewGroup? = null

    override fun show() {
        super.show()
        val container = getContainer() ?: return
        if (!AppConfigCache.isVip(false) && AdManager.isEnabled(adScene)) {
            AdManager.showAd(adScene, null, container, backupScene)
        }
    }
}
