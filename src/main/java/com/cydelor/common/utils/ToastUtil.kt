/*
 * Each overload resolves its text and ends in show(context, text, duration). That method drops the
 * call when there is no context or no text, and shows the toast through
 * DensityUtils.runOnMainThread.
 */
package com.cydelor.common.utils

import android.content.Context
import android.widget.Toast

/** Toasts of the photo-editor screens; shown on the main thread whatever thread calls. */
object ToastUtil {
    @JvmStatic
    fun show(context: Context?, text: CharSequence?, duration: Int) {
        // Uses the application context, so the toast can outlive the Activity that asked for it.
        val ctx = context?.applicationContext ?: return
        if (text.isNullOrEmpty()) return
        // On the main thread the toast shows before show returns; from other threads it is posted.
        DensityUtils.runOnMainThread { Toast.makeText(ctx, text, duration).show() }
    }

    @JvmStatic fun show(context: Context?, text: CharSequence?) = show(context, text, Toast.LENGTH_SHORT)
    /**
     * getString runs on the calling thread; a null context gives null text, which show then drops.
     */
    @JvmStatic fun show(context: Context?, resId: Int) = show(context, context?.getString(resId), Toast.LENGTH_SHORT)
    @JvmStatic fun show(context: Context?, resId: Int, duration: Int) = show(context, context?.getString(resId), duration)
    @JvmStatic fun showToast(context: Context?, resId: Int) = show(context, resId)
    @JvmStatic fun showToast(context: Context?, resId: Int, duration: Int) = show(context, resId, duration)

    /** The message of [resId] followed by [suffix], e.g. an error code. */
    @JvmStatic
    fun showToast(context: Context?, resId: Int, suffix: String?) =
        show(context, context?.getString(resId) + (suffix ?: ""))

    @JvmStatic fun showShort(context: Context?, resId: Int) = show(context, resId)
    @JvmStatic fun showShortToast(context: Context?, resId: Int) = show(context, resId)
}
