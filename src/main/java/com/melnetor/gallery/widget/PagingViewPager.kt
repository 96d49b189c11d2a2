/*
 * Both touch hooks return false while paging is off, so the pager neither intercepts nor handles
 * drags. setCurrentItem calls from code still work.
 */
package com.melnetor.gallery.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/** A ViewPager whose swiping can be turned off; pages can still be set from code. */
class PagingViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {
    private var pagingEnabled = true

    val isPagingEnabled: Boolean
        get() = pagingEnabled

    fun setPagingEnabled(enabled: Boolean) {
        pagingEnabled = enabled
    }

    /**
     * Short-circuits: with paging off, ViewPager's own intercept never runs, so children receive
     * the whole gesture.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = isPagingEnabled && super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean = isPagingEnabled && super.onTouchEvent(ev)
}
