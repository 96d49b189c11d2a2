package com.cydelor.plutussdk.channel

import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

/**
 * The layout a self-rendered native ad is drawn into: icon, title, description, media,
 * call-to-action and the "Ad" tip. While blockTouch is set, touches don't reach the ad (the
 * caller's ShowBlockTouch right after the impression).
 */
abstract class NativeAdContentView(context: Context) : FrameLayout(context) {
    val adRootView = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE) }
    val adIconView: ViewGroup = FrameLayout(context)
    val titleView = TextView(context).apply { textSize = 16f; setTextColor(Color.BLACK) }
    val descView = TextView(context).apply { textSize = 13f; setTextColor(Color.DKGRAY) }
    val mediaView: ViewGroup = RelativeLayout(context)
    val callToActionView: TextView = Button(context)
    val adTipView = ImageView(context)
    var blockTouch = false

    init {
        addView(adRootView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    protected fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /** The icon, title and description side by side. */
    protected fun headerRow(): LinearLayout {
        val texts = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(titleView)
            addView(descView)
        }
        return LinearLayout(context).apply {
            addView(adIconView, LinearLayout.LayoutParams(dp(40), dp(40)))
            addView(texts, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(adTipView, LinearLayout.LayoutParams(dp(16), dp(16)))
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean = blockTouch || super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(event: MotionEvent?): Boolean = blockTouch || super.onTouchEvent(event)
}
