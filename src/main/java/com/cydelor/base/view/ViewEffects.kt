package com.cydelor.base.view

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/** Touch feedback for views. */
object ViewEffects {

    /** While pressed the view shows at [pressedScale] of its size and half transparent. */
    @JvmStatic
    @SuppressLint("ClickableViewAccessibility")
    fun bindPressEffect(view: View, pressedScale: Float) {
        view.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> v.apply { alpha = 0.5f; scaleX = pressedScale; scaleY = pressedScale }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.apply { alpha = 1f; scaleX = 1f; scaleY = 1f }
            }
            false
        }
    }
}
