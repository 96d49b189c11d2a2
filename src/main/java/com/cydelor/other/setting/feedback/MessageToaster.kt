/*
 * Puts one TextView centred in the activity's content view and reuses it for later messages; show
 * restarts a two-second timer on the handler that ends in dismissIfShowing.
 */
package com.cydelor.other.setting.feedback

import android.app.Activity
import android.os.Handler
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import otherres.R

/**
 * A short message over the page that goes away by itself after two seconds.
 */
class MessageToaster(private val activity: Activity, private val handler: Handler?) {

    private var view: TextView? = null
    /**
     * One Runnable instance, so removeCallbacks can cancel a pending hide before a new one is
     * posted.
     */
    private val hide = Runnable { dismissIfShowing() }

    fun show(message: String) {
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val text = view ?: TextView(activity).also {
            it.setBackgroundResource(R.drawable.home_dialog_bg)
            it.setTextColor(activity.resources.getColor(R.color.home_text_primary))
            it.setPadding(40, 24, 40, 24)
            content.addView(it, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            view = it
        }
        text.text = message
        // With a null handler no hide is scheduled and the message stays until dismissIfShowing is
        // called.
        handler?.removeCallbacks(hide)
        handler?.postDelayed(hide, 2000)
    }

    /** Removes a showing message; true when there was one. */
    fun dismissIfShowing(): Boolean {
        val text = view ?: return false
        handler?.removeCallbacks(hide)
        (text.parent as? ViewGroup)?.removeView(text)
        // Clearing view makes the next show build and add a fresh TextView.
        view = null
        return true
    }
}
