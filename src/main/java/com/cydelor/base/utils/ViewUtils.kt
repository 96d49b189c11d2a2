package com.cydelor.base.utils

import android.view.View
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * Small view helpers of the guide and report screens.
 */
object ViewUtils {

    @JvmStatic
    fun setViewAlpha(view: View, alpha: Float) {
        view.alpha = alpha
    }

    @JvmStatic
    fun setAlpha(view: View, alpha: Float) = setViewAlpha(view, alpha)

    /** Fades [view] while it is pressed, back to [alpha] when released. */
    @JvmStatic
    fun applyClickEffect(view: View, alpha: Float) {
        view.alpha = alpha
        view.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                android.view.MotionEvent.ACTION_DOWN -> v.alpha = alpha * 0.6f
                android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_CANCEL -> v.alpha = alpha
            }
            false
        }
    }

    /** Plain text in [textColor], links in [highlightColor]. */
    @JvmStatic
    fun applyColors(textView: TextView, @ColorRes highlightColor: Int, @ColorRes textColor: Int) {
        textView.setTextColor(ContextCompat.getColor(textView.context, textColor))
        textView.setLinkTextColor(ContextCompat.getColor(textView.context, highlightColor))
    }
}
