/*
 * An app bar that never intercepts touch events. onInterceptTouchEvent always returns false, so
 * gestures always go on to its children, and each call is logged.
 */
package com.cydelor.home.main.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.google.android.material.appbar.AppBarLayout
import com.cydelor.common.utils.Logger2

class CustomAppBarLayout(
    context: Context,
    attrs: AttributeSet?
) : AppBarLayout(context, attrs) {

    companion object {
        private const val TAG = "CustomAppBarLayout"
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        Logger2.log(TAG, "onInterceptTouchEvent")
        return false
    }

}
